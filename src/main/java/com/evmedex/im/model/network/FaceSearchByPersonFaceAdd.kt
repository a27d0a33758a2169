/*
 * Pairs an optional message with an optional Result; either may be null.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FaceSearchByPersonFaceAdd(
    val message: String?,
    val result: Result?
)
