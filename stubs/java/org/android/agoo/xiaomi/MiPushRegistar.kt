// Stand-in for UMeng's Xiaomi push channel (org.android.agoo.xiaomi; not served). The vendor's push service can't be had here:
// registering with it has nothing to do, and messages come through the stand-in com.umeng.message.PushAgent.
package org.android.agoo.xiaomi

import android.content.Context

object MiPushRegistar {
    @JvmStatic
    fun register(context: Context, appId: String, appKey: String, international: Boolean) {}
}
