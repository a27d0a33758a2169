/*
 * Converts RecordsResponse<T> to and from JSON, where the type of records is supplied at runtime.
 * The constructor takes exactly one Type argument for T. It resolves adapters from Moshi for
 * current, the optional counters and the records payload. fromJson collects fields into locals and
 * requires only current. toJson writes all five names in a fixed order.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

class RecordsResponseJsonAdapter<T>(
        moshi: Moshi,
        types: Array<Type>
) : JsonAdapter<RecordsResponse<T>>() {
    /**
     * types holds the concrete argument for T, for example List<X> when RecordsResponse<List<X>>
     * is requested; any count other than one fails construction with IllegalArgumentException.
     */
    init {
        require(types.size == 1) {
            "TypeVariable mismatch: Expecting 1 type for generic type variables [T], " +
                    "but received ${types.size}"
        }
    }

    private val options: JsonReader.Options = JsonReader.Options.of("current",
            "pages", "size", "total", "records")

    /**
     * This is the primitive int adapter, so a JSON null for current is not accepted as a value.
     */
    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter<Int>(Int::class.javaPrimitiveType, emptySet(), "current")

    /**
     * The boxed Integer type permits null; pages and size share this adapter.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "pages")

    /**
     * total is read as a boxed Long, so counts beyond the Int range still fit.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
            moshi.adapter(Long::class.javaObjectType, emptySet(), "total")

    /**
     * This adapter is built from types[0]; records is decoded with it as a nested value of any
     * shape T describes.
     */
    private val nullableTNullableAnyAdapter: JsonAdapter<T?> =
            moshi.adapter(types[0], emptySet(), "records")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("RecordsResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): RecordsResponse<T> {
        // current is held boxed here so that null can mean the key has not been seen yet.
        var current: Int? = null
        var pages: Int? = null
        var size: Int? = null
        var total: Long? = null
        var records: T? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null for current throws at once via unexpectedNull.
                0 -> current = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("current", "current",
                    reader)
                1 -> pages = nullableIntAdapter.fromJson(reader)
                2 -> size = nullableIntAdapter.fromJson(reader)
                3 -> total = nullableLongAdapter.fromJson(reader)
                4 -> records = nullableTNullableAnyAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // For example, {"pages":3,"records":[]} is read through to the end and then fails here,
        // because current never appeared.
        return RecordsResponse(
                current = current ?: throw Util.missingProperty("current", "current", reader),
                pages = pages,
                size = size,
                total = total,
                records = records
        )
    }

    override fun toJson(writer: JsonWriter, value: RecordsResponse<T>?) {
        // A null value is rejected; use nullSafe() to write nullable values.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("current")
        intAdapter.toJson(writer, value.current)
        writer.name("pages")
        nullableIntAdapter.toJson(writer, value.pages)
        writer.name("size")
        nullableIntAdapter.toJson(writer, value.size)
        writer.name("total")
        nullableLongAdapter.toJson(writer, value.total)
        writer.name("records")
        nullableTNullableAnyAdapter.toJson(writer, value.records)
        writer.endObject()
    }
}
