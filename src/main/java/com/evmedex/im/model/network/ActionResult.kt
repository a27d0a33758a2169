/*
 * Holds one nullable nested result under the face_face_search_by_person_face_add key.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ActionResult(
    val face_face_search_by_person_face_add: FaceSearchByPersonFaceAdd?,
)
