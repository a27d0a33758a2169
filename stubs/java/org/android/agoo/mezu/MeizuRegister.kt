// Stand-in for UMeng's Meizu push channel (org.android.agoo.mezu; not served). The vendor's push service can't
// be had here: registering with it has nothing to do. Its receiver hands a message broadcast to it (the message's
// JSON in the extra UMessage.EXTRA) to the stand-in push service, which delivers it to the app's message handler.
package org.android.agoo.mezu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage

object MeizuRegister {
    @JvmStatic
    fun register(context: Context, appId: String, appKey: String) {}
}

open class MeizuPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UMessage.from(intent)?.let { PushAgent.getInstance(context).deliver(it) }
    }
}
