/*
 * Groups a client type code and label with an optional list of clients.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClientTypeArry(

    val clientType: Int,

    val clientTypeStr: String,

    val clientInfoArray: List<ClientInfoArray?>?,

)
