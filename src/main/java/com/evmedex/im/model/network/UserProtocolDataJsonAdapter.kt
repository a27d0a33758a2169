/*
 * Converts UserProtocolData to and from a JSON object with Moshi, treating all seven properties as
 * nullable strings. Reading matches each key against a fixed name table and passes its value
 * through one shared String adapter; writing emits the same seven keys in table order.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UserProtocolDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UserProtocolData>() {
    /**
     * Order must match the numbered branches in fromJson, because selectName returns a key's
     * position in this table; inserting a name here shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "source", "type", "policyContent",
        "policyTitle", "url", "version")

    /**
     * Reused for every property, since all seven are nullable strings.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "id")

    /**
     * Capacity 38 is the exact result length: 21 characters of prefix, 16 of the class name and 1
     * for the closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("UserProtocolData").append(')')
    }

    /**
     * A key absent from the input leaves its property null; a key repeated in one object is read
     * each time, so its last value wins.
     */
    override fun fromJson(reader: JsonReader): UserProtocolData {
        var id: String? = null
        var source: String? = null
        var type: String? = null
        var policyContent: String? = null
        var policyTitle: String? = null
        var url: String? = null
        var version: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // An unknown key is consumed along with its whole value, so the reader is
                    // positioned at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> id = this.nullableStringAdapter.fromJson(reader)
                1 -> source = this.nullableStringAdapter.fromJson(reader)
                2 -> type = this.nullableStringAdapter.fromJson(reader)
                3 -> policyContent = this.nullableStringAdapter.fromJson(reader)
                4 -> policyTitle = this.nullableStringAdapter.fromJson(reader)
                5 -> url = this.nullableStringAdapter.fromJson(reader)
                6 -> version = this.nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return UserProtocolData(
            id = id,
            source = source,
            type = type,
            policyContent = policyContent,
            policyTitle = policyTitle,
            url = url,
            version = version,
        )
    }

    /**
     * Null properties are still passed to the string adapter, so whether their keys appear depends
     * on the writer's null-serialization setting.
     */
    override fun toJson(writer: JsonWriter, value_: UserProtocolData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.nullableStringAdapter.toJson(writer, value_.id)
        writer.name("source")
        this.nullableStringAdapter.toJson(writer, value_.source)
        writer.name("type")
        this.nullableStringAdapter.toJson(writer, value_.type)
        writer.name("policyContent")
        this.nullableStringAdapter.toJson(writer, value_.policyContent)
        writer.name("policyTitle")
        this.nullableStringAdapter.toJson(writer, value_.policyTitle)
        writer.name("url")
        this.nullableStringAdapter.toJson(writer, value_.url)
        writer.name("version")
        this.nullableStringAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
