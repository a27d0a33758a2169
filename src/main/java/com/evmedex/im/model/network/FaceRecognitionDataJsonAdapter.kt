/*
 * Converts FaceRecognitionData to and from a JSON object with five nullable fields: four strings
 * and one LoginResult, each handled by a delegate adapter obtained from the Moshi instance.
 * fromJson matches each key against a prebuilt options table by index, stores the value in a
 * local, skips unknown keys and leaves any absent key null. toJson always writes all five names in
 * a fixed order and hands each value, null or not, to its delegate.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class FaceRecognitionDataJsonAdapter(moshi: Moshi) : JsonAdapter<FaceRecognitionData>() {
  /**
   * Index order here must match the when branches in fromJson: "type" is 0 and "msg" is 4.
   * Reordering the names without renumbering the branches would put values into the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "photo",
      "facialRecognitionCheckInterval", "loginResult", "msg")

  /**
   * One String adapter serves all four string fields. The last argument only labels lookup errors,
   * so naming "type" does not tie it to that field.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "type")

  private val nullableLoginResultAdapter: JsonAdapter<LoginResult?> =
      moshi.adapter(LoginResult::class.java, emptySet(), "loginResult")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("FaceRecognitionData").append(')')
    }

  override fun fromJson(reader: JsonReader): FaceRecognitionData {
    var type: String? = null
    var photo: String? = null
    var facialRecognitionCheckInterval: String? = null
    var loginResult: LoginResult? = null
    var msg: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of the matching option, or -1 for any other key. A repeated
      // key overwrites its earlier value, so the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> type = nullableStringAdapter.fromJson(reader)
        1 -> photo = nullableStringAdapter.fromJson(reader)
        2 -> facialRecognitionCheckInterval = nullableStringAdapter.fromJson(reader)
        3 -> loginResult = nullableLoginResultAdapter.fromJson(reader)
        4 -> msg = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value must be consumed; skipping only the name would leave the
          // reader positioned on the unread value.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No presence check is done, so for example {} yields an object with all five fields null.
    return FaceRecognitionData(
        type = type,
        photo = photo,
        facialRecognitionCheckInterval = facialRecognitionCheckInterval,
        loginResult = loginResult,
        msg = msg
    )
  }

  override fun toJson(writer: JsonWriter, value_: FaceRecognitionData?) {
    // A null top-level value is rejected rather than written; callers needing null output must
    // wrap this adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.name("photo")
    nullableStringAdapter.toJson(writer, value_.photo)
    writer.name("facialRecognitionCheckInterval")
    nullableStringAdapter.toJson(writer, value_.facialRecognitionCheckInterval)
    writer.name("loginResult")
    nullableLoginResultAdapter.toJson(writer, value_.loginResult)
    writer.name("msg")
    nullableStringAdapter.toJson(writer, value_.msg)
    writer.endObject()
  }
}
