/*
 * Holds one client entry: name, card number and relation as id and text.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClientInfoArray(

    val clientName: String,

    val clientCardNo: String,

    val relationId: Int,

    val relationStr: String,

)
