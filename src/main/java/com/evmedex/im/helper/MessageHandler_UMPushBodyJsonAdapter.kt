/*
 * Converts UMPushBody to and from JSON with Moshi's streaming reader and writer. fromJson walks
 * the object once, matching each key against a fixed options table by index and collecting values
 * in locals. After the object closes, it requires that ticker, title and text were present. toJson
 * writes all six keys in a fixed order.
 */
package com.evmedex.im.helper

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class MessageHandler_UMPushBodyJsonAdapter(moshi: Moshi) : JsonAdapter<MessageHandler.UMPushBody>() {
  /**
   * The position of each name here is the branch number in fromJson, so reordering names means
   * renumbering the when cases.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("after_open", "ticker", "title",
      "text", "url", "messageType")

  /**
   * Shared by the three optional fields; the last argument only names the field in error messages.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "afterOpen")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "ticker")

  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(")
      append("MessageHandler.UMPushBody")
      append(')')
  }

  public override fun fromJson(reader: JsonReader): MessageHandler.UMPushBody {
    var afterOpen: String? = null
    var ticker: String? = null
    var title: String? = null
    var text: String? = null
    var url: String? = null
    var messageType: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any key not listed in options; a repeated key simply overwrites
      // the earlier value.
      when (reader.selectName(options)) {
        0 -> afterOpen = nullableStringAdapter.fromJson(reader)
        1 -> {
          ticker = stringAdapter.fromJson(reader)
          // An explicit JSON null for a required field fails right away, separately from the
          // missing-key checks after the loop.
          if (ticker == null) {
              throw Util.unexpectedNull("ticker", "ticker", reader)
          }
        }
        2 -> {
          title = stringAdapter.fromJson(reader)
          if (title == null) {
              throw Util.unexpectedNull("title", "title", reader)
          }
        }
        3 -> {
          text = stringAdapter.fromJson(reader)
          if (text == null) {
              throw Util.unexpectedNull("text", "text", reader)
          }
        }
        4 -> url = nullableStringAdapter.fromJson(reader)
        5 -> messageType = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // These checks run after the whole object is read, so a key that never appeared is reported as
    // missing. For example, {"title":"a","text":"b"} fails here on ticker.
    if (ticker == null) {
        throw Util.missingProperty("ticker", "ticker", reader)
    }
    if (title == null) {
        throw Util.missingProperty("title", "title", reader)
    }
    if (text == null) {
        throw Util.missingProperty("text", "text", reader)
    }
    return MessageHandler.UMPushBody(
        afterOpen = afterOpen,
        ticker = ticker,
        title = title,
        text = text,
        url = url,
        messageType = messageType
    )
  }

  public override fun toJson(writer: JsonWriter, value_: MessageHandler.UMPushBody?) {
    // The parameter is nullable only to match JsonAdapter; writing a null value needs the
    // nullSafe() wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("after_open")
    nullableStringAdapter.toJson(writer, value_.afterOpen)
    writer.name("ticker")
    stringAdapter.toJson(writer, value_.ticker)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("text")
    stringAdapter.toJson(writer, value_.text)
    // Optional fields go through the nullable adapter, so a null url is handed to the writer as a
    // null value instead of failing.
    writer.name("url")
    nullableStringAdapter.toJson(writer, value_.url)
    writer.name("messageType")
    nullableStringAdapter.toJson(writer, value_.messageType)
    writer.endObject()
  }
}
