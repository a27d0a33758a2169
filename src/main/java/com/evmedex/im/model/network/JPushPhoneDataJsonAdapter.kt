/*
 * Reads and writes JPushPhoneData as a JSON object with two optional string fields. fromJson
 * matches each name against options. Absent or null fields are accepted and stay null, and unknown
 * names are skipped. toJson always writes both names, emitting a JSON null for a null property.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import kotlin.collections.emptySet

class JPushPhoneDataJsonAdapter(moshi: Moshi) : JsonAdapter<JPushPhoneData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("phone", "platformCode")

  /**
   * Shared by both properties, since each is a nullable string.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "phone")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("JPushPhoneData").append(')') }

  override fun fromJson(reader: JsonReader): JPushPhoneData {
    var phone: String? = null
    var platformCode: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // There is no null check here: {"phone": null} gives phone = null, the same as omitting
        // the key.
        0 -> phone = nullableStringAdapter.fromJson(reader)
        1 -> platformCode = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return JPushPhoneData(
        phone = phone,
        platformCode = platformCode
    )
  }

  override fun toJson(writer: JsonWriter, value_: JPushPhoneData?): Unit {
    // Unlike its properties, the object itself may not be null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("phone")
    nullableStringAdapter.toJson(writer, value_.phone)
    writer.name("platformCode")
    nullableStringAdapter.toJson(writer, value_.platformCode)
    writer.endObject()
  }
}
