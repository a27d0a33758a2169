/*
 * Drops the notification-bar display of pushed IM messages while an activity is on top; every
 * other message goes to the default Umeng handling.
 */
package com.evmedex.im.helper

import android.content.Context
import com.fenlenor.android.manager.LifecycleManager
import com.umeng.message.UmengMessageHandler
import com.umeng.message.entity.UMessage

/**
 * 应用有前台页面时，IM 消息不再弹出通知栏
 */
class MyMessageHandler : UmengMessageHandler() {

    override fun dealWithNotificationMessage(ctx: Context, msg: UMessage) {
        val data = MessageHandler.json2Obj(msg.raw.toString())?.body
        // If parsing gives no body, the message is shown normally.
        if (data != null && data.messageType == "IM" && LifecycleManager.topActivity.orNull() != null) {
            // 是一个 IM 消息
        } else {
            super.dealWithNotificationMessage(ctx, msg)
        }
    }
}
