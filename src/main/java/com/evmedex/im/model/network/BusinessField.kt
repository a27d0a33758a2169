/*
 * JSON model of a business form field with show and required flags.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BusinessField(
    val show: Int?,
    val type: Int,
    val code: String,
    val codeName: String,
    val required: Int?,
    val value: Any? = null
) {
    fun isRequired(): Boolean = required != null && required == 1

    /**
     * A missing show flag counts as shown.
     */
    fun isShow(): Boolean = show == null || show == 1
}
