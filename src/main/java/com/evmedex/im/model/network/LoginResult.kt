/*
 * Holds an access token, refresh token, id and sourceId, all nullable.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResult(
    val accessToken: String?,
    val refreshToken: String?,
    val id: String?,
    val sourceId: String?
)
