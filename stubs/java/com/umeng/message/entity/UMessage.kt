// Stand-in for UMeng push's message (com.umeng.message.entity.UMessage; UMeng push is not served in the version
// the app calls): a push message read from the JSON the push service sends,
// {msg_id, display_type, body: {after_open, ticker, title, text, url, ...}}. Only what the app and the other
// stand-ins read.
package com.umeng.message.entity

import android.content.Intent
import org.json.JSONObject

class UMessage(val raw: JSONObject) {
    private val body: JSONObject = raw.optJSONObject("body") ?: JSONObject()
    val msgId: String = raw.optString("msg_id")
    val displayType: String = raw.optString("display_type")
    val title: String = body.optString("title")
    val text: String = body.optString("text")
    val ticker: String = body.optString("ticker")
    val afterOpen: String = body.optString("after_open")

    /** The link the message opens: its body's url. */
    val deeplink: String = body.optString("url")

    companion object {
        /** The intent extra that carries a message's JSON (notification clicks, vendor channels). */
        const val EXTRA = "umeng_message"

        fun from(intent: Intent?): UMessage? = intent?.getStringExtra(EXTRA)?.let { UMessage(JSONObject(it)) }
    }
}
