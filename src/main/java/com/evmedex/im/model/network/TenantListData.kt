/*
 * A tenant list entry of four nullable strings, with an adapter generated by Moshi.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TenantListData(
        val id: String?,
        val name: String?,
        val platformCode: String?,
        val sourceId: String?,
)
