package com.umeng.commonsdk

import android.content.Context

/**
 * Stand-in for UMeng's common SDK (com.umeng.umsdk:common), whose served build is Dalvik-only bytecode that
 * talks to UMeng's servers: it keeps the configuration the app gives and starts nothing.
 */
object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    var appKey: String? = null
        private set
    var isInit = false
        private set
    private var logEnabled = false

    @JvmStatic
    fun preInit(context: Context, appKey: String, channel: String) {
        this.appKey = appKey
    }

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String) {
        this.appKey = appKey
        isInit = true
    }

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }
}
