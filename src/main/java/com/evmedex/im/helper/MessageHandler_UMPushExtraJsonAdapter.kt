package com.evmedex.im.helper

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class MessageHandler_UMPushExtraJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MessageHandler.UMPushExtra>() {
    /**
     * selectName returns the position of a key in this list, so the when branches in fromJson must
     * keep this same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("todoItem", "todoSingle")

    private val todoItemAdapter: JsonAdapter<MessageHandler.UMPushTodoItem> =
        moshi.adapter<MessageHandler.UMPushTodoItem>(
            MessageHandler.UMPushTodoItem::class.java,
        emptySet(),
            "todoItem"
        )

    private val todoSingleAdapter: JsonAdapter<MessageHandler.UMPushTodoSingle> =
        moshi.adapter<MessageHandler.UMPushTodoSingle>(
            MessageHandler.UMPushTodoSingle::class.java,
        emptySet(),
            "todoSingle"
        )

    override fun fromJson(reader: JsonReader): MessageHandler.UMPushExtra {
        var todoItem: MessageHandler.UMPushTodoItem? = null
        var todoSingle: MessageHandler.UMPushTodoSingle? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If a key appears more than once, it is read again each time and the last value
                // replaces the earlier ones.
                0 -> todoItem = todoItemAdapter.fromJson(reader)
                1 -> todoSingle = todoSingleAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return MessageHandler.UMPushExtra(
            todoItem = todoItem,
            todoSingle = todoSingle
        )
    }

    override fun toJson(writer: JsonWriter, value: MessageHandler.UMPushExtra?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Both names are written on every call, even when the matching property is null.
        writer.name("todoItem")
        todoItemAdapter.toJson(
            writer,
            value.todoItem
        )
        writer.name("todoSingle")
        todoSingleAdapter.toJson(
            writer,
            value.todoSingle
        )
        writer.endObject()
    }

    public override fun toString(): String = "GeneratedJsonAdapter(" + "MessageHandler.UMPushExtra" + ")"
}
