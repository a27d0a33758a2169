/*
 * Requests READ_PHONE_STATE through the activity's lifecycle coroutine and, once it is granted,
 * subscribes to call-state changes. On Android 12 (S) and later it uses a telephony callback; on
 * earlier versions it uses a broadcast receiver for ACTION_PHONE_STATE_CHANGED. An atomic flag
 * with three states (0, 1, 2) controls both paths, so overlapping register calls start only one
 * permission request. Unregistering acts only after registration has completed. Unregister makes
 * the same SDK check, so it removes whichever listener was added.
 */
package com.evmedex.im.helper

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

object PhoneStateHelper {
    /**
     * A single lazy receiver instance, so the object passed to unregisterReceiver on pre-S devices
     * is the same one that was registered.
     */
    private val receiver by lazy { PhoneStateReceiver() }

    // 0 未注册，1 注册中，2 已注册
    private val isRegistered = AtomicInteger(0)

    /**
     * 注册电话状态广播
     */
    fun registerPhoneStateReceiver(context: ComponentActivity) {
        // The compare-and-set from 0 to 1 lets only the first caller proceed. A call made while
        // the permission prompt is pending (1) or after registration (2) does nothing.
        if (isRegistered.compareAndSet(0, 1)) {
            // The completion handler resets 1 to 0 when the coroutine ends without reaching 2, for
            // example when it is cancelled with the activity's lifecycle. After a successful
            // registration the flag is already 2, so this compare-and-set fails and leaves the
            // flag alone.
            context.lifecycleScope.launch {
                val isSuccess = PermissionManager.coRequestAllPermissions(
                    context,
                    "请授予电话状态权限，以便正常使用应用内音视频通话等功能",
                    Manifest.permission.READ_PHONE_STATE
                )
                if (isSuccess) {
                    registerPhoneStateReceiverImpl(context)
                } else {
                    // If permission is denied, the flag returns to 0 so that a later call can ask
                    // again.
                    isRegistered.set(0)
                }

            }.invokeOnCompletion { isRegistered.compareAndSet(1, 0) }
        }
    }

    /**
     * 解注册电话状态广播
     */
    fun unregisterPhoneStateReceiver(context: ComponentActivity) {
        // Only the move from 2 to 0 unregisters. Calling this before registration has finished, or
        // a second time, does nothing.
        if (isRegistered.compareAndSet(2, 0)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyManager(context).unregisterTelephonyCallback(MyTelephonyCallback.instance)
            } else {
                @Suppress("DEPRECATION")
                context.unregisterReceiver(receiver)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun telephonyManager(context: Context) =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * 实际注册电话状态广播
     */
    private suspend fun registerPhoneStateReceiverImpl(context: Context) {
        // Moves the flag from 1 to 2 before switching threads. If the flag is no longer 1, nothing
        // is registered.
        if (isRegistered.compareAndSet(1, 2)) {
            // Registration runs on the main thread. On S and later, callback events are delivered
            // on the context's main executor.
            withContext(Dispatchers.Main) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    telephonyManager(context).registerTelephonyCallback(
                        context.mainExecutor,
                        MyTelephonyCallback.instance
                    )
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    val registerReceiverResult = context.registerReceiver(
                        receiver,
                        IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    )
                    // Logs the value returned by registerReceiver, which is the sticky intent or
                    // null.
                    LogUtils.e(registerReceiverResult, "注册广播")
                }
            }
        }
    }

}
