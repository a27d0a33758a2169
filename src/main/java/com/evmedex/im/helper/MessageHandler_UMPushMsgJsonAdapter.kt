/*
 * Converts UMPushMsg to and from JSON, delegating the nested body object to the UMPushBody adapter
 * that Moshi supplies. fromJson reads keys by their options index and skips unknown keys. It
 * rejects a null or missing msg_id, display_type or body. toJson emits msg_id, display_type and
 * body in that order.
 */
package com.evmedex.im.helper

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class MessageHandler_UMPushMsgJsonAdapter(moshi: Moshi) :
    JsonAdapter<MessageHandler.UMPushMsg>() {
  private val options: JsonReader.Options = JsonReader.Options.of("msg_id", "display_type", "body")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "msgId")

  /**
   * Obtained from moshi, so body decoding goes through the UMPushBody adapter, and its
   * required-field errors propagate out of this fromJson.
   */
  private val uMPushBodyAdapter: JsonAdapter<MessageHandler.UMPushBody> =
      moshi.adapter(MessageHandler.UMPushBody::class.java, emptySet(), "body")

  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(")
      append("MessageHandler.UMPushMsg")
      append(')')
  }

  public override fun fromJson(reader: JsonReader): MessageHandler.UMPushMsg {
    var msgId: String? = null
    var displayType: String? = null
    var body: MessageHandler.UMPushBody? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          msgId = stringAdapter.fromJson(reader)
          if (msgId == null) {
              throw Util.unexpectedNull("msgId", "msg_id", reader)
          }
        }
        1 -> {
          displayType = stringAdapter.fromJson(reader)
          if (displayType == null) {
              throw Util.unexpectedNull("displayType", "display_type", reader)
          }
        }
        2 -> {
          // A failure inside the nested body, such as a missing title, throws here and aborts the
          // whole message.
          body = uMPushBodyAdapter.fromJson(reader)
          if (body == null) {
              throw Util.unexpectedNull("body", "body", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes a nested object or array whole, so an unknown key with a complex
          // value leaves the reader at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"msg_id":"1","body":{...}} arrives here with displayType still null and fails
    // on display_type.
    if (msgId == null) {
        throw Util.missingProperty("msgId", "msg_id", reader)
    }
    if (displayType == null) {
        throw Util.missingProperty("displayType", "display_type", reader)
    }
    if (body == null) {
        throw Util.missingProperty("body", "body", reader)
    }
    return MessageHandler.UMPushMsg(
        msgId = msgId,
        displayType = displayType,
        body = body
    )
  }

  public override fun toJson(writer: JsonWriter, value_: MessageHandler.UMPushMsg?) {
    // The parameter is nullable only to match JsonAdapter; a null message must be written through
    // nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("msg_id")
    stringAdapter.toJson(writer, value_.msgId)
    writer.name("display_type")
    stringAdapter.toJson(writer, value_.displayType)
    writer.name("body")
    uMPushBodyAdapter.toJson(writer, value_.body)
    writer.endObject()
  }
}
