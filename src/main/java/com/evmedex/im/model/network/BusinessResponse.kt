/*
 * Generic response envelope holding a status code, message fields and a payload.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BusinessResponse<T>(
    val code: Int,
    val errorMsg: String?,
    val message: String?,
    val msg: String?,
    val data: T
) {
    /**
     * Codes 0 and 200 both count as success.
     */
    fun isSuccessful(): Boolean = code == 0 || code == 200
}
