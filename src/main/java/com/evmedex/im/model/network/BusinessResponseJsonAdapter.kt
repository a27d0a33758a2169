/*
 * Reads and writes BusinessResponse JSON whose data payload type comes from the single Type passed
 * to the constructor. The init check runs first, then delegate adapters are built for the int
 * code, the three optional strings and the payload. fromJson gathers fields in any order and only
 * demands code, while toJson writes the five names in a fixed order.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

class BusinessResponseJsonAdapter<T>(
  moshi: Moshi,
  types: Array<Type>
) : JsonAdapter<BusinessResponse<T>>() {
  init {
    // Only one type argument is accepted: a BusinessResponse<User> passes types = [User], and any
    // other count fails here before types[0] is read.
    require(types.size == 1) {
        "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
    }
  }

  /**
   * selectName returns each name's index here, 0 for code through 4 for data, so the when branches
   * in fromJson depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code",
      "errorMsg", "message", "msg", "data")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "code")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "errorMsg")

  /**
   * The payload is handled by whatever adapter Moshi resolves for the caller's type argument.
   */
  private val nullableTNullableAnyAdapter: JsonAdapter<T?> = moshi.adapter(types[0], emptySet(),
      "data")

  /**
   * The capacity of 38 is the label's exact length: 21 prefix characters, 16 for the name and 1
   * closing parenthesis.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("BusinessResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): BusinessResponse<T> {
    var code: Int? = null
    var errorMsg: String? = null
    var message: String? = null
    var msg: String? = null
    var data: T? = null
    reader.beginObject()
    // Each branch simply reassigns its local, so a repeated name keeps its last value.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for code fails at once, while an absent code is only caught after
        // the object closes.
        0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        1 -> errorMsg = nullableStringAdapter.fromJson(reader)
        2 -> message = nullableStringAdapter.fromJson(reader)
        3 -> msg = nullableStringAdapter.fromJson(reader)
        4 -> data = nullableTNullableAnyAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return BusinessResponse<T>(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        errorMsg = errorMsg,
        message = message,
        msg = msg,
        data = data as T
    )
  }

  override fun toJson(writer: JsonWriter, value_: BusinessResponse<T>?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("errorMsg")
    nullableStringAdapter.toJson(writer, value_.errorMsg)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("msg")
    nullableStringAdapter.toJson(writer, value_.msg)
    writer.name("data")
    nullableTNullableAnyAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
