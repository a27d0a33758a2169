/*
 * Gates a caller's action on notification permission and turns raw push JSON into typed objects.
 * tryShowNotification runs the block on the UI thread when notifications are already on. Otherwise
 * a single caller at a time claims a shared flag and shows a dialog on the base activity that
 * leads to the settings screen. There the block runs only if notifications are on afterwards. The
 * nested data classes model the push payload, and json2Obj decodes a string into UMPushMsg through
 * a lazily built Moshi adapter, yielding null on any failure.
 */
package com.evmedex.im.helper

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.fenlenor.android.helper.NotificationHelper
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.router.Router
import com.fenlenor.util.Utils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.evmedex.im.model.SP
import com.evmedex.im.view.dialog.AlertDialog
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

object MessageHandler {

    /**
     * Set while a permission prompt is pending so that repeated or concurrent calls do not stack a
     * second dialog; it is cleared on dismissal or when no activity is available.
     */
    private val isRequestNotificationPermission = AtomicBoolean(false)

    fun tryShowNotification(block: (() -> Unit)? = null) {
        if (NotificationHelper.isNotificationEnabled()) {
            Utils.runOnUiThread { block?.invoke() }
        } else {
            // Only the caller whose compareAndSet flips the flag from false to true goes on to
            // prompt; every other caller returns without running its block.
            if (isRequestNotificationPermission.compareAndSet(false, true) && SP.isFirstAgreed()) {
                val activityNumber = LifecycleManager.activitySize
                // A dialog needs a host activity; with none alive the else branch releases the
                // flag so a later call can try again.
                if (activityNumber >= 1) {
                    // The cast gives access to lifecycleScope used by the OK handler; an activity
                    // of another type would throw here.
                    val activity = LifecycleManager.baseActivity as FragmentActivity
                    activity.runOnUiThread {
                        val alertDialog =
                            AlertDialog
                                .newBuilder("是否开启通知权限？")
                                .cancelButton("取消")
                                .okButton("开启") {
                                    // Tying the coroutine to the activity's lifecycle means the
                                    // settings round trip and the re-check are cancelled if the
                                    // activity is destroyed.
                                    activity.lifecycleScope.launch {
                                        val intent = UMengHelper.createNotificationSettingActivityIntent(activity.packageName)
                                        Router.on(intent).coStartForResult(activity)

                                        // Permission is read again after the settings screen
                                        // returns; if it is still off, the block is dropped and
                                        // not retried.
                                        if (NotificationHelper.isNotificationEnabled()) {
                                            block?.invoke()
                                        }
                                    }
                                }.build(activity)

                        // Dismissal follows either button, so both choices release the flag for
                        // the next call.
                        alertDialog.setOnDismissListener { isRequestNotificationPermission.set(false) }
                        alertDialog.show()
                    }
                } else {
                    isRequestNotificationPermission.set(false)
                }
            }
        }
    }


    /**
     * Push body shape: afterOpen, url and messageType may be null, while ticker, title and text
     * are required.
     */
    @JsonClass(generateAdapter = true)
    data class UMPushBody(
        @Json(name = "after_open") val afterOpen: String?,
        @Json(name = "ticker") val ticker: String,
        @Json(name = "title") val title: String,
        @Json(name = "text") val text: String,
        @Json(name = "url") val url: String?,
        @Json(name = "messageType") val messageType: String?
    )

    @JsonClass(generateAdapter = true)
    data class UMPushMsg(
        @Json(name = "msg_id") val msgId: String,
        @Json(name = "display_type") val displayType: String,
        @Json(name = "body") val body: UMPushBody
    )

    @JsonClass(generateAdapter = true)
    data class UMPushExtra(val todoItem: UMPushTodoItem?, val todoSingle: UMPushTodoSingle?)

    @JsonClass(generateAdapter = true)
    data class UMPushTodoItem(
        val businessId: Int,
        val businessName: String,
        val certificateNum: String,
        val createTime: Long,
        val customerId: Int,
        val customerName: String,
        val id: Int,
        val loanAmount: Int,
        val loanTimeName: String,
        val mobilePhone: String,
        val node: String,
        val orderId: String,
        val projectSn: String,
        val type: String,
        val updateTime: String
    )

    @JsonClass(generateAdapter = true)
    data class UMPushTodoSingle(val todoType: String, val theoryUserId: String, val todoId: String)


    private val umPushMsgJsonAdapter by lazy { Moshi.Builder().build().adapter(UMPushMsg::class.java) }

    /**
     * Malformed JSON and a missing or null required field both throw inside fromJson; the error is
     * printed and null is returned, so callers only need a null check.
     */
    fun json2Obj(json: String): UMPushMsg? =
        try {
            umPushMsgJsonAdapter.fromJson(json)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

}
