package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

/**
 * raw server response
 */
@JsonClass(generateAdapter = true)
data class ApiResponse<out T>(
    val code: String?,
    val message: String?,
    val data: T? = null
)
