/*
 * Reads and writes EmptyBusinessResponse as a JSON object with keys code, errorMsg and message.
 * fromJson collects values in any order, skipping unknown keys, and then builds the object
 * directly. code must appear and be non-null, while the two message fields may be missing or null.
 * There are no defaulted properties, so no mask or reflective constructor is needed.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EmptyBusinessResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EmptyBusinessResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("code", "errorMsg", "message")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "code")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "errorMsg")

    override fun toString(): String = "GeneratedJsonAdapter(EmptyBusinessResponse)"

    override fun fromJson(reader: JsonReader): EmptyBusinessResponse {
        // Held as nullable so a missing key can be told apart from a real 0.
        var code: Int? = null
        var errorMsg: String? = null
        var message: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for code fails immediately.
                0 -> code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
                1 -> errorMsg = nullableStringAdapter.fromJson(reader)
                2 -> message = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // If the code key never appeared, construction fails with a missing-property error instead
        // of assuming a value.
        return EmptyBusinessResponse(
            code = code ?: throw Util.missingProperty("code", "code", reader),
            errorMsg = errorMsg,
            message = message
        )
    }

    /**
     * Writes all three keys every time, in declaration order.
     */
    override fun toJson(writer: JsonWriter, value: EmptyBusinessResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("code")
        intAdapter.toJson(writer, value.code)
        writer.name("errorMsg")
        nullableStringAdapter.toJson(writer, value.errorMsg)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.endObject()
    }
}
