/*
 * Seven advertisement fields, all nullable; AdvertisementDataJsonAdapter passes null for any key
 * missing from the JSON.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdvertisementData(
    val id: String?,
    val dataType:String?,
    val startDate:String?,
    val endDate:String?,
    val title:String?,
    val url:String?,
    val img:String?,
)
