// Stand-in for UMeng's Huawei push channel (org.android.agoo.huawei; not served). The vendor's push service can't be had here:
// registering with it has nothing to do, and messages come through the stand-in com.umeng.message.PushAgent.
package org.android.agoo.huawei

import android.content.Context

object HuaWeiRegister {
    @JvmStatic
    fun register(context: Context) {}
}
