/*
 * Maps the JSON form of a pending to-do item to MessageHandler.UMPushTodoItem and back, field by
 * field. Three shared primitive adapters from the given Moshi cover all 15 properties. fromJson
 * collects each value into a nullable local while scanning keys in any order, and skips unknown
 * keys. It builds the object only after the closing brace, so a value that is null or absent fails
 * the read instead of producing a partial item. toJson writes all 15 properties in one fixed
 * order.
 */
package com.evmedex.im.helper

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class MessageHandler_UMPushTodoItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MessageHandler.UMPushTodoItem>() {
    /**
     * The index of each name here is what selectName returns, so branches 0 to 14 in fromJson
     * depend on this order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("businessId", "businessName", "certificateNum", "createTime",
        "customerId", "customerName", "id", "loanAmount", "loanTimeName", "mobilePhone", "node",
        "orderId", "projectSn", "type", "updateTime")

    /**
     * One Int adapter is shared by businessId, customerId, id and loanAmount.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(
        Int::class.javaPrimitiveType!!,
        emptySet(),
        "businessId"
    )

    /**
     * One String adapter is shared by the ten string properties, updateTime among them.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "businessName"
    )

    /**
     * Only createTime uses this adapter, so createTime must arrive as a JSON number, whereas
     * updateTime is read as a string.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(
        Long::class.javaPrimitiveType!!,
        emptySet(),
        "createTime"
    )

    override fun fromJson(reader: JsonReader): MessageHandler.UMPushTodoItem {
        // Each local starts as null, meaning "not seen yet", which lets the constructor call below
        // detect keys that never appeared.
        var businessId: Int? = null
        var businessName: String? = null
        var certificateNum: String? = null
        var createTime: Long? = null
        var customerId: Int? = null
        var customerName: String? = null
        var id: Int? = null
        var loanAmount: Int? = null
        var loanTimeName: String? = null
        var mobilePhone: String? = null
        var node: String? = null
        var orderId: String? = null
        var projectSn: String? = null
        var type: String? = null
        var updateTime: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for any known key throws unexpectedNull at once, before
                // the rest of the object is read; a repeated key simply overwrites the earlier
                // value.
                0 -> businessId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("businessId", "businessId", reader)
                1 -> businessName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("businessName", "businessName", reader)
                2 -> certificateNum = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("certificateNum", "certificateNum", reader)
                3 -> createTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createTime", "createTime", reader)
                4 -> customerId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("customerId", "customerId", reader)
                5 -> customerName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("customerName", "customerName", reader)
                6 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                7 -> loanAmount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("loanAmount", "loanAmount", reader)
                8 -> loanTimeName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("loanTimeName", "loanTimeName", reader)
                9 -> mobilePhone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mobilePhone", "mobilePhone", reader)
                10 -> node = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("node", "node", reader)
                11 -> orderId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("orderId", "orderId", reader)
                12 -> projectSn = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("projectSn", "projectSn", reader)
                13 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                14 -> updateTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updateTime", "updateTime", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value of the unknown key, including a nested
                    // object or array, so the next hasNext/selectName starts at a name.
                    reader.skipValue()
                }
            }
        }
        // endObject must come before the checks below, so that the reader has consumed the closing
        // brace of a complete object.
        reader.endObject()
        // Every property is required; the arguments are evaluated in this order, so the first one
        // still null throws missingProperty, e.g. an object lacking only node and type fails on
        // node.
        return MessageHandler.UMPushTodoItem(
            businessId = businessId ?: throw Util.missingProperty("businessId", "businessId", reader),
            businessName = businessName ?: throw Util.missingProperty("businessName", "businessName", reader),
            certificateNum = certificateNum ?: throw Util.missingProperty("certificateNum", "certificateNum", reader),
            createTime = createTime ?: throw Util.missingProperty("createTime", "createTime", reader),
            customerId = customerId ?: throw Util.missingProperty("customerId", "customerId", reader),
            customerName = customerName ?: throw Util.missingProperty("customerName", "customerName", reader),
            id = id ?: throw Util.missingProperty("id", "id", reader),
            loanAmount = loanAmount ?: throw Util.missingProperty("loanAmount", "loanAmount", reader),
            loanTimeName = loanTimeName ?: throw Util.missingProperty("loanTimeName", "loanTimeName", reader),
            mobilePhone = mobilePhone ?: throw Util.missingProperty("mobilePhone", "mobilePhone", reader),
            node = node ?: throw Util.missingProperty("node", "node", reader),
            orderId = orderId ?: throw Util.missingProperty("orderId", "orderId", reader),
            projectSn = projectSn ?: throw Util.missingProperty("projectSn", "projectSn", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            updateTime = updateTime ?: throw Util.missingProperty("updateTime", "updateTime", reader)
        )
    }

    /**
     * A null value is rejected because this adapter does not write JSON null itself; callers must
     * wrap it with nullSafe to allow that.
     */
    override fun toJson(writer: JsonWriter, value: MessageHandler.UMPushTodoItem?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Names are written in a fixed order regardless of the order in which fromJson read them.
        writer.beginObject()
        writer.name("businessId")
        intAdapter.toJson(
            writer,
            value.businessId
        )
        writer.name("businessName")
        stringAdapter.toJson(
            writer,
            value.businessName
        )
        writer.name("certificateNum")
        stringAdapter.toJson(
            writer,
            value.certificateNum
        )
        writer.name("createTime")
        longAdapter.toJson(
            writer,
            value.createTime
        )
        writer.name("customerId")
        intAdapter.toJson(
            writer,
            value.customerId
        )
        writer.name("customerName")
        stringAdapter.toJson(
            writer,
            value.customerName
        )
        writer.name("id")
        intAdapter.toJson(
            writer,
            value.id
        )
        writer.name("loanAmount")
        intAdapter.toJson(
            writer,
            value.loanAmount
        )
        writer.name("loanTimeName")
        stringAdapter.toJson(
            writer,
            value.loanTimeName
        )
        writer.name("mobilePhone")
        stringAdapter.toJson(
            writer,
            value.mobilePhone
        )
        writer.name("node")
        stringAdapter.toJson(
            writer,
            value.node
        )
        writer.name("orderId")
        stringAdapter.toJson(
            writer,
            value.orderId
        )
        writer.name("projectSn")
        stringAdapter.toJson(
            writer,
            value.projectSn
        )
        writer.name("type")
        stringAdapter.toJson(
            writer,
            value.type
        )
        writer.name("updateTime")
        stringAdapter.toJson(
            writer,
            value.updateTime
        )
        writer.endObject()
    }

    public override fun toString(): String = "GeneratedJsonAdapter(" + "MessageHandler.UMPushTodoItem" + ")"
}
