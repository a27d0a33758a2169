/*
 * Maps LoginResult to and from a JSON object whose four string properties are all optional.
 * fromJson walks the object once, storing each recognised name's value by its index in options and
 * skipping the rest. It constructs the result after endObject. toJson writes all four names in a
 * fixed order, so null properties appear as explicit JSON nulls instead of being left out.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import kotlin.collections.emptySet

class LoginResultJsonAdapter(moshi: Moshi) : JsonAdapter<LoginResult>() {
  /**
   * Order matters: positions 0 to 3 map to the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("accessToken", "refreshToken", "id",
      "sourceId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "accessToken")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("LoginResult").append(')') }

  override fun fromJson(reader: JsonReader): LoginResult {
    var accessToken: String? = null
    var refreshToken: String? = null
    var id: String? = null
    var sourceId: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A missing accessToken and an explicit null both end up as null, and neither throws.
        0 -> accessToken = nullableStringAdapter.fromJson(reader)
        1 -> refreshToken = nullableStringAdapter.fromJson(reader)
        2 -> id = nullableStringAdapter.fromJson(reader)
        3 -> sourceId = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the value keeps the reader aligned for the next hasNext
          // check.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return LoginResult(
        accessToken = accessToken,
        refreshToken = refreshToken,
        id = id,
        sourceId = sourceId
    )
  }

  override fun toJson(writer: JsonWriter, value_: LoginResult?): Unit {
    // Null objects are rejected; wrap the adapter with nullSafe for nullable output.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("accessToken")
    nullableStringAdapter.toJson(writer, value_.accessToken)
    writer.name("refreshToken")
    nullableStringAdapter.toJson(writer, value_.refreshToken)
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("sourceId")
    nullableStringAdapter.toJson(writer, value_.sourceId)
    writer.endObject()
  }
}
