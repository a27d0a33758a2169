/*
 * Generic server reply carrying only a status code and messages, successful when code is 0 or 200.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmptyBusinessResponse(
    val code: Int,
    val errorMsg: String?,
    val message: String?
) {
    val isSuccessful: Boolean
        get() = code == 0 || code == 200
}
