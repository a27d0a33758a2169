// Stand-in for UMeng's vivo push channel (org.android.agoo.vivo; not served). The vendor's push service can't be had here:
// registering with it has nothing to do, and messages come through the stand-in com.umeng.message.PushAgent.
package org.android.agoo.vivo

import android.content.Context

object VivoRegister {
    @JvmStatic
    fun register(context: Context) {}
}
