/*
 * Holds the app upgrade data from appUpgrade; versionCode is required, and isForceUpdate defaults
 * to 0.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppUpgrade(
    val versionCode: String,
    val versionName: String?,
    val apkUrl: String?,
    val updateContent: String?,
    val isForceUpdate: Int? = 0,
    val category: Int?,
    val type: Int?
)
