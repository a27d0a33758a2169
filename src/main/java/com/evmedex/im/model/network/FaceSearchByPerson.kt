/*
 * Holds a person id and name plus a match flag, all nullable.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FaceSearchByPerson(
    val req_person_id: String?,
    val req_person_name: String?,
    val match: Boolean?
)
