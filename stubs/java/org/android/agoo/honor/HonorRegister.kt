// Stand-in for UMeng's Honor push channel (org.android.agoo.honor; not served). The vendor's push service can't be had here:
// registering with it has nothing to do, and messages come through the stand-in com.umeng.message.PushAgent.
package org.android.agoo.honor

import android.content.Context

object HonorRegister {
    @JvmStatic
    fun register(context: Context) {}
}
