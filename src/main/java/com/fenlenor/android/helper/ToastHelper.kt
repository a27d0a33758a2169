/*
 * Shows short text messages as toasts using the context returned by ContextHolder. Each call
 * cancels the toast kept from the previous call before creating and showing a new one, so at most
 * one toast from this helper is on screen.
 */
package com.fenlenor.android.helper

import android.annotation.SuppressLint
import android.widget.Toast
import com.fenlenor.log.Logger
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.Reflect
import java.lang.reflect.Proxy

object ToastHelper {

    /**
     * The toast from the most recent non-empty call to show; it is replaced on each such call and
     * never reset to null.
     */
    private var toast: Toast? = null

    private var isHookToast = false

    fun show(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        // An empty message returns before anything is cancelled, so an earlier toast stays
        // visible.
        if (message.isEmpty())
            return

        // Cancelling first makes rapid calls replace the visible message instead of queueing
        // behind it.
        toast?.cancel()

        toast = Toast.makeText(ContextHolder.get(), message, duration).apply {
            show()
        }
    }

    /**
     * Replaces Toast's notification service with a proxy that enqueues toasts as the "android" package.
     */
    @SuppressLint("PrivateApi")
    private fun hookToast(): Boolean {
        if (isHookToast) return true
        try {
            val iNotificationManager = Reflect.on(Toast::class).call("getService").value ?: return false

            val iNotificationManagerCls = Class.forName("android.app.INotificationManager")

            val iNotificationManagerProxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(iNotificationManagerCls)) { _, method, args ->
                if (method.name == "enqueueToast" || method.name == "enqueueToastEx") {
                    args[0] = "android"
                }
                return@newProxyInstance method.invoke(iNotificationManager, *args)
            }

            isHookToast = Reflect.on(Toast::class).field("sService", iNotificationManagerProxy).success
        } catch (e: Exception) {
            Logger.printThrowable(e)
        }

        return isHookToast

    }
}
