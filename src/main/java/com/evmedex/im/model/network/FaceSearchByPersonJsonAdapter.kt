/*
 * Reads and writes FaceSearchByPerson as a JSON object whose two string fields share one nullable
 * String adapter and whose "match" field uses a nullable Boolean adapter. fromJson selects keys by
 * index, skips unknown ones, and leaves any missing field null. toJson writes all three names in a
 * fixed order.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class FaceSearchByPersonJsonAdapter(moshi: Moshi) : JsonAdapter<FaceSearchByPerson>() {
  /**
   * Order fixes the indexes 0 to 2 used in fromJson's when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("req_person_id",
      "req_person_name", "match")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "req_person_id")

  /**
   * javaObjectType asks for the boxed java.lang.Boolean, which can hold null; the primitive
   * boolean class could not represent a null match.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "match")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("FaceSearchByPerson").append(')')
    }

  override fun fromJson(reader: JsonReader): FaceSearchByPerson {
    var req_person_id: String? = null
    var req_person_name: String? = null
    var match: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> req_person_id = nullableStringAdapter.fromJson(reader)
        1 -> req_person_name = nullableStringAdapter.fromJson(reader)
        // A JSON null for "match" stores null here, distinct from false.
        2 -> match = nullableBooleanAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absent keys stay null; {"match":true} gives an object with null id and name and match =
    // true.
    return FaceSearchByPerson(
        req_person_id = req_person_id,
        req_person_name = req_person_name,
        match = match
    )
  }

  override fun toJson(writer: JsonWriter, value_: FaceSearchByPerson?) {
    // Throws on null input; nullSafe() is needed to write a null value.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("req_person_id")
    nullableStringAdapter.toJson(writer, value_.req_person_id)
    writer.name("req_person_name")
    nullableStringAdapter.toJson(writer, value_.req_person_name)
    writer.name("match")
    nullableBooleanAdapter.toJson(writer, value_.match)
    writer.endObject()
  }
}
