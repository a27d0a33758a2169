/*
 * Reads and writes FaceSearchByPersonFaceAdd as a JSON object with a "message" string and a nested
 * "result" delegated to Moshi's Result adapter. fromJson maps keys by index, skips unknown ones,
 * and leaves absent fields null. toJson writes both names every time.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class FaceSearchByPersonFaceAddJsonAdapter(moshi: Moshi) :
    JsonAdapter<FaceSearchByPersonFaceAdd>() {
  /**
   * Index 0 is "message" and 1 is "result"; the when branches rely on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("message", "result")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  private val nullableResultAdapter: JsonAdapter<Result?> = moshi.adapter(Result::class.java,
      emptySet(), "result")

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("FaceSearchByPersonFaceAdd").append(')')
    }

  override fun fromJson(reader: JsonReader): FaceSearchByPersonFaceAdd {
    var message: String? = null
    var result: Result? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // Unmatched keys return -1. A duplicated key keeps its last value, e.g. two "message"
      // entries keep the second.
      when (reader.selectName(options)) {
        0 -> message = nullableStringAdapter.fromJson(reader)
        1 -> result = nullableResultAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing "result" key simply gives result = null; nothing here requires either field.
    return FaceSearchByPersonFaceAdd(
        message = message,
        result = result
    )
  }

  override fun toJson(writer: JsonWriter, value_: FaceSearchByPersonFaceAdd?) {
    // Null input throws here; wrap the adapter with nullSafe() to allow null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("result")
    nullableResultAdapter.toJson(writer, value_.result)
    writer.endObject()
  }
}
