/*
 * Holds five required, non-null strings, including an access key and a secret key.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HwObsConfig(
    val accessKey: String,
    val secretKey: String,
    val endPoint: String,
    val bucketName: String,
    val viewDNS: String
)
