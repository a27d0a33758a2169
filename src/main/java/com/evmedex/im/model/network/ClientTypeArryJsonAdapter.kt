/*
 * Converts ClientTypeArry to and from JSON. clientType and clientTypeStr are required and
 * non-null. clientInfoArray may be absent or null, and its elements go through the adapter Moshi
 * resolves for ClientInfoArray. fromJson matches names by index and skips unknown ones, while
 * toJson writes the fields in declaration order.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ClientTypeArryJsonAdapter(moshi: Moshi) : JsonAdapter<ClientTypeArry>() {
  private val options: JsonReader.Options = JsonReader.Options.of("clientType", "clientTypeStr",
      "clientInfoArray")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "clientType")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "clientTypeStr")

  /**
   * Requesting the parameterized List type makes Moshi supply a list adapter that delegates each
   * element to the ClientInfoArray adapter.
   */
  private val nullableListOfNullableClientInfoArrayAdapter:
      JsonAdapter<List<ClientInfoArray?>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ClientInfoArray::class.java),
      emptySet(), "clientInfoArray")

  /**
   * 36 is the label's exact length: 21 for the prefix, 14 for the name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ClientTypeArry").append(')')
  }

  override fun fromJson(reader: JsonReader): ClientTypeArry {
    var clientType: Int? = null
    var clientTypeStr: String? = null
    var clientInfoArray: List<ClientInfoArray?>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> clientType = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("clientType", "clientType", reader)
        1 -> clientTypeStr = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("clientTypeStr", "clientTypeStr", reader)
        // There is no null check, so a missing key and an explicit null both leave clientInfoArray
        // null.
        2 -> clientInfoArray = nullableListOfNullableClientInfoArrayAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only the two required fields are checked here, with clientType checked before clientTypeStr.
    return ClientTypeArry(
        clientType = clientType ?: throw Util.missingProperty("clientType", "clientType", reader),
        clientTypeStr = clientTypeStr ?: throw Util.missingProperty("clientTypeStr",
            "clientTypeStr", reader),
        clientInfoArray = clientInfoArray
    )
  }

  /**
   * A null value throws, so callers that need null written must wrap this adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: ClientTypeArry?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("clientType")
    intAdapter.toJson(writer, value_.clientType)
    writer.name("clientTypeStr")
    stringAdapter.toJson(writer, value_.clientTypeStr)
    writer.name("clientInfoArray")
    nullableListOfNullableClientInfoArrayAdapter.toJson(writer, value_.clientInfoArray)
    writer.endObject()
  }
}
