/*
 * Wraps an optional FaceSearchByPerson list whose default is null.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Result(
        val face_search_by_person: List<FaceSearchByPerson>? = null
)
