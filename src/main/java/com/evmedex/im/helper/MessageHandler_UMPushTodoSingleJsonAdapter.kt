/*
 * Converts the single to-do reference in a push payload between JSON and
 * MessageHandler.UMPushTodoSingle. It has three string properties, all required and all handled by
 * one shared String adapter. fromJson gathers the values in any key order and then checks that
 * each was present. toJson writes them back in a fixed order.
 */
package com.evmedex.im.helper

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class MessageHandler_UMPushTodoSingleJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MessageHandler.UMPushTodoSingle>() {
    /**
     * selectName returns indices 0, 1 and 2 in this order, matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("todoType", "theoryUserId", "todoId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "todoType"
    )

    override fun fromJson(reader: JsonReader): MessageHandler.UMPushTodoSingle {
        var todoType: String? = null
        var theoryUserId: String? = null
        var todoId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key explicitly set to JSON null fails here with unexpectedNull, unlike an
                // absent key, which fails after endObject.
                0 -> todoType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("todoType", "todoType", reader)
                1 -> theoryUserId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("theoryUserId", "theoryUserId", reader)
                2 -> todoId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("todoId", "todoId", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return MessageHandler.UMPushTodoSingle(
            todoType = todoType ?: throw Util.missingProperty("todoType", "todoType", reader),
            theoryUserId = theoryUserId ?: throw Util.missingProperty("theoryUserId", "theoryUserId", reader),
            todoId = todoId ?: throw Util.missingProperty("todoId", "todoId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: MessageHandler.UMPushTodoSingle?) {
        // Writing a null value needs the adapter to be wrapped with nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("todoType")
        stringAdapter.toJson(
            writer,
            value.todoType
        )
        writer.name("theoryUserId")
        stringAdapter.toJson(
            writer,
            value.theoryUserId
        )
        writer.name("todoId")
        stringAdapter.toJson(
            writer,
            value.todoId
        )
        writer.endObject()
    }

    public override fun toString(): String = "GeneratedJsonAdapter(" + "MessageHandler.UMPushTodoSingle" + ")"
}
