/*
 * Converts AdvertisementData to and from a JSON object with seven string-or-null keys, using one
 * nullable String adapter for every field. fromJson starts each field at null and fills only those
 * whose key appears. It skips unknown keys together with their values, so missing keys yield null
 * fields. toJson writes all seven keys in a fixed order, including the null ones.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AdvertisementDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AdvertisementData>() {
    /**
     * This order fixes the indices used in fromJson: id is 0 and img is 6, so inserting a name
     * shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "dataType", "startDate",
            "endDate", "title", "url", "img")

    /**
     * Shared by all seven fields, although it was created with the field name id.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * Capacity 39 matches GeneratedJsonAdapter(AdvertisementData): 21 + 17 + 1 characters.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("AdvertisementData").append(')')
    }

    override fun fromJson(reader: JsonReader): AdvertisementData {
        var id: String? = null
        var dataType: String? = null
        var startDate: String? = null
        var endDate: String? = null
        var title: String? = null
        var url: String? = null
        var img: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // For example, a url key selects index 5; a repeated key overwrites its earlier value.
            when (reader.selectName(options)) {
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> dataType = nullableStringAdapter.fromJson(reader)
                2 -> startDate = nullableStringAdapter.fromJson(reader)
                3 -> endDate = nullableStringAdapter.fromJson(reader)
                4 -> title = nullableStringAdapter.fromJson(reader)
                5 -> url = nullableStringAdapter.fromJson(reader)
                6 -> img = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and the value must be skipped to keep the reader positioned on
                    // the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AdvertisementData(
            id = id,
            dataType = dataType,
            startDate = startDate,
            endDate = endDate,
            title = title,
            url = url,
            img = img
        )
    }

    override fun toJson(writer: JsonWriter, value_: AdvertisementData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("dataType")
        nullableStringAdapter.toJson(writer, value_.dataType)
        writer.name("startDate")
        nullableStringAdapter.toJson(writer, value_.startDate)
        writer.name("endDate")
        nullableStringAdapter.toJson(writer, value_.endDate)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.name("img")
        nullableStringAdapter.toJson(writer, value_.img)
        writer.endObject()
    }
}
