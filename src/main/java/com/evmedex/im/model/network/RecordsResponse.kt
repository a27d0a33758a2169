/*
 * Wraps a page of records of type T, where only current is non-nullable.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordsResponse<T>(
        val current: Int,
        val pages: Int?,
        val size: Int?,
        val total: Long?,
        val records: T?
)
