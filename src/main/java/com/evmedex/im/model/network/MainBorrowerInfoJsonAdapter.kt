/*
 * Converts MainBorrowerInfo to and from a JSON object of four string fields through Moshi. One
 * string adapter is resolved from Moshi at construction and shared. fromJson matches each name
 * against a prebuilt options table and fills locals, building the object only after endObject.
 * toJson writes the same four names in a fixed order. All fields are required and non-null: an
 * explicit JSON null fails at once, while a missing key fails only after the whole object has been
 * read.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * 主借人信息
 */
class MainBorrowerInfoJsonAdapter(
    moshi: Moshi
): JsonAdapter<MainBorrowerInfo>() {
    /**
     * The position of each name here is the index that selectName returns, so customerName is 0
     * and orderNumber is 3; reordering these names without renumbering the when branches would
     * store values in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("customerName",
            "idCardNo", "tel", "orderNumber")

    /**
     * A single non-null String adapter serves all four properties.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter<String>(String::class.java, emptySet(), "customerName")

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("MainBorrowerInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): MainBorrowerInfo {
        var customerName: String? = null
        var idCardNo: String? = null
        var tel: String? = null
        var orderNumber: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice is simply assigned again, so its last value wins.
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value must be consumed so the reader is left at the
                    // next name.
                    reader.skipValue()
                }
                // A key that is present with a null value throws a JsonDataException from
                // unexpectedNull, which names the property and the reader path.
                0 -> customerName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("customerName",
                    "customerName", reader)
                1 -> idCardNo = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("idCardNo", "idCardNo",
                    reader)
                2 -> tel = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tel", "tel", reader)
                3 -> orderNumber = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("orderNumber",
                    "orderNumber", reader)
            }
        }
        reader.endObject()
        // Missing keys are caught only here; for example, {"customerName":"A","tel":"1"} reads
        // without error until the null idCardNo makes missingProperty throw.
        return MainBorrowerInfo(
                customerName = customerName ?: throw Util.missingProperty("customerName", "customerName", reader),
                idCardNo = idCardNo ?: throw Util.missingProperty("idCardNo", "idCardNo", reader),
                tel = tel ?: throw Util.missingProperty("tel", "tel", reader),
                orderNumber = orderNumber ?: throw Util.missingProperty("orderNumber", "orderNumber", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: MainBorrowerInfo?) {
        // Null input is rejected; callers that need to write null must wrap this adapter with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("customerName")
        stringAdapter.toJson(writer, value.customerName)
        writer.name("idCardNo")
        stringAdapter.toJson(writer, value.idCardNo)
        writer.name("tel")
        stringAdapter.toJson(writer, value.tel)
        writer.name("orderNumber")
        stringAdapter.toJson(writer, value.orderNumber)
        writer.endObject()
    }

}
