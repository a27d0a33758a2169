// Stand-in for UMeng push (com.umeng.message: PushAgent, UmengMessageHandler, UmengNotificationClickHandler,
// UmengNotifyClick; the served push artifact is not the version the app calls, and the push service can't be
// had here). It plays the push service on this device: register gives the device a token, deliver hands a
// message that a caller gives to the registered message handler, which shows it as a notification; a tap on
// that notification goes to the registered click handler. Only the members the app calls.
package com.umeng.message

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.entity.UMessage
import java.util.UUID

class PushAgent private constructor() {
    private lateinit var context: Context

    /** The real SDK checks its manifest entries when this is set; the stand-in needs none. */
    var pushCheck = false
    var messageHandler = UmengMessageHandler()
    var notificationClickHandler = UmengNotificationClickHandler()

    /** Taps on the notifications the message handler shows. */
    private val clickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            UMessage.from(intent)?.let { notificationClickHandler.handleMessage(context, it) }
        }
    }

    private fun attach(app: Context) {
        if (::context.isInitialized && context === app) return
        context = app
        ContextCompat.registerReceiver(app, clickReceiver, IntentFilter(ACTION_CLICK), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** Start statistics in the real SDK; nothing to count here. */
    fun onAppStart() {}

    /** The stand-in keeps no quiet hours (the app turns them off with zeros). */
    fun setNoDisturbMode(startHour: Int, startMinute: Int, endHour: Int, endMinute: Int) {}

    /** Gives this device its token, made once and kept as the push service keeps a device's token. */
    fun register(callback: UPushRegisterCallback) {
        val prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE)
        val token = prefs.getString("device_token", null)
            ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("device_token", it).apply() }
        callback.onSuccess(token)
    }

    /** A message arriving from the push service, handed to the registered message handler. */
    fun deliver(message: UMessage) = messageHandler.handleMessage(context, message)

    companion object {
        internal const val ACTION_CLICK = "com.umeng.message.NOTIFICATION_CLICK"
        private val instance = PushAgent()

        @JvmStatic
        fun getInstance(context: Context): PushAgent = instance.apply { attach(context.applicationContext) }
    }
}

open class UmengMessageHandler {
    /** A notification message is shown; other kinds (custom messages) have no handling by default. */
    open fun handleMessage(context: Context, msg: UMessage) {
        if (msg.displayType == "notification") dealWithNotificationMessage(context, msg)
    }

    open fun dealWithNotificationMessage(context: Context, msg: UMessage) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "推送消息", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val click = Intent(PushAgent.ACTION_CLICK).setPackage(context.packageName).putExtra(UMessage.EXTRA, msg.raw.toString())
        val id = msg.msgId.hashCode()
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(context.applicationInfo.icon)
            .setTicker(msg.ticker)
            .setContentTitle(msg.title)
            .setContentText(msg.text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getBroadcast(context, id, click, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        manager.notify(id, notification)
    }

    private companion object {
        const val CHANNEL = "umeng_push"
    }
}

open class UmengNotificationClickHandler {
    /** A tapped message: after_open "go_url" opens its link, anything else opens the app. */
    open fun handleMessage(context: Context, msg: UMessage) {
        if (msg.afterOpen == "go_url") openUrl(context, msg) else launchApp(context, msg)
    }

    open fun openUrl(context: Context, message: UMessage?) {
        message?.deeplink?.takeIf { it.isNotBlank() }?.let {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    open fun launchApp(context: Context, message: UMessage?) {
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}

/** A vendor channel's notification tap opens an activity with the message in its intent. */
abstract class UmengNotifyClick {
    fun onCreate(activity: Activity, intent: Intent) = onNewIntent(intent)

    fun onNewIntent(intent: Intent) {
        UMessage.from(intent)?.let { onMessage(it) }
    }

    protected abstract fun onMessage(msg: UMessage)
}
