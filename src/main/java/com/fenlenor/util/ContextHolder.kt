/*
 * Keeps one process-wide Application, filled lazily by reflection or from a Context, or replaced
 * outright by set.
 */
package com.fenlenor.util

import android.app.Application
import android.content.Context

/**
 * 全局 Application 持有者
 * 未设置时通过反射从 "android.app.ActivityThread" 或 "android.app.AppGlobals" 获取
 */
object ContextHolder {

    private var app: Application? = null

    @JvmStatic
    fun get(): Application {
        app ?: run {
            // The safe cast leaves app null if the call yields something else.
            app = Reflect.forName("android.app.ActivityThread").call("currentApplication").value as? Application
        }
        if (app == null) {
            // This fallback uses a hard cast, so a null here throws.
            app = Reflect.forName("android.app.AppGlobals").call("getInitialApplication").value as Application
        }
        return app!!
    }

    @JvmStatic
    fun get(context: Context): Application {
        app ?: kotlin.run {
            app = context.applicationContext as Application
        }
        return app!!
    }

    fun set(context: Context) {
        app = context.applicationContext as Application
    }
}
