/*
 * Maps UserVOData to and from a JSON object with Moshi; all ten properties are nullable strings
 * handled by one shared String adapter. fromJson walks the object key by key, stores each
 * recognised value in a local variable and builds the data class once the object closes. toJson
 * writes the ten keys back in the same fixed order, rejecting a null object.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UserVODataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UserVOData>() {
    /**
     * Each name's index here is the branch number used in fromJson, so this list and the when
     * branches must be changed together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "phone", "workCode",
        "headImage", "userName", "equipment", "companyName", "platformCode", "platformName", "post")

    /**
     * One adapter instance serves all ten fields.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "id")

    /**
     * 32 equals 21 prefix characters plus 10 for the class name plus 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("UserVOData").append(')')
    }

    /**
     * Every property starts null and stays null unless its key appears; input with no known keys
     * yields an object whose ten properties are all null.
     */
    override fun fromJson(reader: JsonReader): UserVOData {
        var id: String? = null
        var phone: String? = null
        var workCode: String? = null
        var headImage: String? = null
        var userName: String? = null
        var equipment: String? = null
        var companyName: String? = null
        var platformCode: String? = null
        var platformName: String? = null
        var post: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Skipping both the name and the value keeps unexpected fields, including
                    // nested objects or arrays, from breaking the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> id = this.nullableStringAdapter.fromJson(reader)
                1 -> phone = this.nullableStringAdapter.fromJson(reader)
                2 -> workCode = this.nullableStringAdapter.fromJson(reader)
                3 -> headImage = this.nullableStringAdapter.fromJson(reader)
                4 -> userName = this.nullableStringAdapter.fromJson(reader)
                5 -> equipment = this.nullableStringAdapter.fromJson(reader)
                6 -> companyName = this.nullableStringAdapter.fromJson(reader)
                7 -> platformCode = this.nullableStringAdapter.fromJson(reader)
                8 -> platformName = this.nullableStringAdapter.fromJson(reader)
                9 -> post = this.nullableStringAdapter.fromJson(reader)
            }
        }
        // Must run before construction so the reader leaves the closing brace consumed for
        // whatever reads next.
        reader.endObject()
        return UserVOData(
            id = id,
            phone = phone,
            workCode = workCode,
            headImage = headImage,
            userName = userName,
            equipment = equipment,
            companyName = companyName,
            platformCode = platformCode,
            platformName = platformName,
            post = post,
        )
    }

    /**
     * Keys are written in the same order as the options table, with null properties passed through
     * to the writer rather than left out here.
     */
    override fun toJson(writer: JsonWriter, value_: UserVOData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.nullableStringAdapter.toJson(writer, value_.id)
        writer.name("phone")
        this.nullableStringAdapter.toJson(writer, value_.phone)
        writer.name("workCode")
        this.nullableStringAdapter.toJson(writer, value_.workCode)
        writer.name("headImage")
        this.nullableStringAdapter.toJson(writer, value_.headImage)
        writer.name("userName")
        this.nullableStringAdapter.toJson(writer, value_.userName)
        writer.name("equipment")
        this.nullableStringAdapter.toJson(writer, value_.equipment)
        writer.name("companyName")
        this.nullableStringAdapter.toJson(writer, value_.companyName)
        writer.name("platformCode")
        this.nullableStringAdapter.toJson(writer, value_.platformCode)
        writer.name("platformName")
        this.nullableStringAdapter.toJson(writer, value_.platformName)
        writer.name("post")
        this.nullableStringAdapter.toJson(writer, value_.post)
        writer.endObject()
    }
}
