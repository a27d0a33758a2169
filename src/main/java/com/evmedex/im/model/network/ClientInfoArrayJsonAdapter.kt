/*
 * Converts ClientInfoArray to and from JSON, and all four fields are required and non-null.
 * fromJson reads names in any order into nullable locals and skips unknown names with their
 * values. It builds the object only after the closing brace. toJson writes the four names in
 * declaration order and rejects a null value.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ClientInfoArrayJsonAdapter(moshi: Moshi) : JsonAdapter<ClientInfoArray>() {
  /**
   * selectName returns each name's position in this list, and the branches in fromJson match those
   * indexes.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("clientName",
      "clientCardNo", "relationId", "relationStr")

  /**
   * clientName, clientCardNo and relationStr all share this one string adapter.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "clientName")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "relationId")

  /**
   * 37 is the label's exact length: 21 for the prefix, 15 for the name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ClientInfoArray").append(')')
  }

  override fun fromJson(reader: JsonReader): ClientInfoArray {
    var clientName: String? = null
    var clientCardNo: String? = null
    var relationId: Int? = null
    var relationStr: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null for any field throws immediately, and the error names the field and the
        // reader path.
        0 -> clientName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientName",
            "clientName", reader)
        1 -> clientCardNo = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("clientCardNo", "clientCardNo", reader)
        2 -> relationId = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("relationId", "relationId", reader)
        3 -> relationStr = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("relationStr", "relationStr", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value must be consumed as well as the name, or the next hasNext would see the
          // unread value.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absent fields are reported in declaration order, so an object missing both clientName and
    // relationId fails on clientName.
    return ClientInfoArray(
        clientName = clientName ?: throw Util.missingProperty("clientName", "clientName", reader),
        clientCardNo = clientCardNo ?: throw Util.missingProperty("clientCardNo", "clientCardNo",
            reader),
        relationId = relationId ?: throw Util.missingProperty("relationId", "relationId", reader),
        relationStr = relationStr ?: throw Util.missingProperty("relationStr", "relationStr",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ClientInfoArray?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("clientName")
    stringAdapter.toJson(writer, value_.clientName)
    writer.name("clientCardNo")
    stringAdapter.toJson(writer, value_.clientCardNo)
    writer.name("relationId")
    intAdapter.toJson(writer, value_.relationId)
    writer.name("relationStr")
    stringAdapter.toJson(writer, value_.relationStr)
    writer.endObject()
  }
}
