/*
 * Reads and writes ActionResult as a JSON object with one key, and delegates the nested value to
 * the adapter Moshi supplies for FaceSearchByPersonFaceAdd. fromJson keeps the last value seen for
 * that key and skips every other key. toJson always writes the key.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ActionResultJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ActionResult>() {
    /**
     * selectName returns a name's index in this list, so index 0 is the only known key.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("face_face_search_by_person_face_add")
    private val nullableFaceSearchByPersonFaceAddAdapter:
            JsonAdapter<FaceSearchByPersonFaceAdd?> =
            moshi.adapter(FaceSearchByPersonFaceAdd::class.java, emptySet(),
            "face_face_search_by_person_face_add")

    /**
     * Capacity 34 equals the length of GeneratedJsonAdapter(ActionResult): 21 + 12 + 1 characters.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("ActionResult").append(')')
    }

    override fun fromJson(reader: JsonReader): ActionResult {
        var face_face_search_by_person_face_add: FaceSearchByPersonFaceAdd? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A missing key leaves the field null, and selectName returns -1 for any name not in
            // options.
            when (reader.selectName(options)) {
                0 -> face_face_search_by_person_face_add =
                        nullableFaceSearchByPersonFaceAddAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value must be skipped, so the reader is left on the
                    // next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ActionResult(
            face_face_search_by_person_face_add = face_face_search_by_person_face_add
        )
    }

    override fun toJson(writer: JsonWriter, value_: ActionResult?) {
        // A null top-level value is rejected; callers that need null must wrap the adapter with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("face_face_search_by_person_face_add")
        nullableFaceSearchByPersonFaceAddAdapter.toJson(writer,
                value_.face_face_search_by_person_face_add)
        writer.endObject()
    }
}
