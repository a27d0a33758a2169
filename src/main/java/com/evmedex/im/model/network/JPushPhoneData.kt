/*
 * Carries a phone number and a platform code, either of which may be null.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JPushPhoneData(
    val phone: String?,
    val platformCode: String?
)
