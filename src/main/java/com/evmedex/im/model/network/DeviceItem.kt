/*
 * A device record decoded from JSON, where liftType and dataType default to 0 when the source
 * omits them.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceItem(
    val id: String?,
    val deviceName: String?,
    val deviceCode: String?,
    val loginTime: String?,
    val isBind: Int?,
    val phone: String?,
    val source: Int?,
    val liftType: Int = 0,
    val dataType: Int = 0
)
