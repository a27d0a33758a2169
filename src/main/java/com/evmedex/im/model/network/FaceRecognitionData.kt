/*
 * JSON payload for a face recognition step: type, photo, check interval, optional LoginResult and
 * message.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FaceRecognitionData(
    val type: String?,
    val photo: String?,
    val facialRecognitionCheckInterval: String?,
    val loginResult: LoginResult?,
    val msg: String?
)
