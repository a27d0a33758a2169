/*
 * Handles a click on an offline push notification. Both onCreate and onNewIntent hand the intent
 * to mNotificationClick. Its onMessage passes the UMessage to the PushAgent click handler and then
 * closes the activity.
 */
package com.evmedex.im.message

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.umeng.message.PushAgent
import com.umeng.message.UmengNotifyClick
import com.umeng.message.entity.UMessage

/**
 * 用于当有离线消息，用户在通知栏和状态栏收到消息后，点击消息，即会触发Push的回调，处理完成后关闭
 */
class MfrMessageActivity : Activity() {
    private val mNotificationClick = object : UmengNotifyClick() {
        override fun onMessage(msg: UMessage) {
            PushAgent.getInstance(this@MfrMessageActivity).notificationClickHandler.handleMessage(this@MfrMessageActivity, msg)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mNotificationClick.onCreate(this, intent)
    }

    /**
     * Covers clicks that reach an instance that is already running, where onCreate is not called
     * again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mNotificationClick.onNewIntent(intent)
    }
}
