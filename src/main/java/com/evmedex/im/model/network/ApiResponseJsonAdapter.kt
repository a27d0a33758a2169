/*
 * Reads and writes ApiResponse with Moshi. code and message go through a nullable String adapter,
 * and data goes through an adapter for the single type argument. On read, a bit mask records
 * whether data appeared. If it did, the primary constructor is called directly. If not, a
 * reflective constructor is called so that data's declared default applies, and that constructor
 * is cached after first use.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

@Suppress(
  "ObjectPropertyName",
  "RemoveExplicitTypeArguments",
  "UNCHECKED_CAST",
  "DEPRECATION",
)
internal class ApiResponseJsonAdapter<T>(
  moshi: Moshi,
  types: Array<out Type>,
) : JsonAdapter<ApiResponse<T>>() {
  init {
    // Exactly one type argument is accepted, matching ApiResponse's single parameter T; any other
    // count throws IllegalArgumentException when the adapter is built.
    require(types.size == 1) {
      "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
    }
  }

  /**
   * Index order here drives the selectName branches in fromJson: 0 is code, 1 is message, 2 is
   * data.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "message", "data")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "code")

  private val nullableTAnyAdapter: JsonAdapter<T?> = moshi.adapter(types[0], emptySet(), "data")

  @Volatile
  private var constructorRef: Constructor<ApiResponse<T>>? = null

  override fun toString(): String {
    return buildString(33) {
      append("GeneratedJsonAdapter(").append("ApiResponse").append(')')
    }
  }

  override fun fromJson(reader: JsonReader): ApiResponse<T>? {
    var code: String? = null
    var message: String? = null
    var data: T? = null
    // Starts as all ones; reading data clears bit 2 (value 4), so 0xfffffffb means data was
    // present.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Duplicate keys are not rejected; a later occurrence simply overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> code = nullableStringAdapter.fromJson(reader)
        1 -> message = nullableStringAdapter.fromJson(reader)
        2 -> {
          data = nullableTAnyAdapter.fromJson(reader)
          // "data" was present, clear its default bit
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"code":"0"} leaves mask0 at -1, so the else branch runs and data takes its
    // default.
    if (mask0 == 0xfffffffb.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return ApiResponse<T>(
        code = code,
        message = message,
        data = data,
      )
    } else {
      // The lookup result is stored in constructorRef; concurrent first calls may each perform the
      // lookup, and the last write wins.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ApiResponse<T>> = this.constructorRef ?:
          (ApiResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Object::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER) as Constructor<ApiResponse<T>>).also { this.constructorRef = it }
      // The mask tells the constructor which parameters to replace with defaults; the trailing
      // null fills the marker parameter.
      return localConstructor.newInstance(
          code,
          message,
          data,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ApiResponse<T>?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are always written in this order, and null fields are passed to the adapters rather
    // than skipped; whether they are emitted depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("code")
    nullableStringAdapter.toJson(writer, value_.code)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("data")
    nullableTAnyAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
