// Stand-in for UMeng's OPPO push channel (org.android.agoo.oppo; not served). The vendor's push service can't be had here:
// registering with it has nothing to do, and messages come through the stand-in com.umeng.message.PushAgent.
package org.android.agoo.oppo

import android.content.Context

object OppoRegister {
    @JvmStatic
    fun register(context: Context, appKey: String, appSecret: String) {}
}
