/*
 * Handles taps on notifications whose deeplink is a web URL, opening it in the app when the
 * payload has a message type and in the system browser otherwise.
 */
package com.evmedex.im.helper

import android.content.Context
import com.fenlenor.util.PhoneAppStarter
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import com.evmedex.im.RouteNav
import com.evmedex.im.view.web.WebHelper

/**
 * 通知点击：http/https 链接有消息类型时在应用内 Web 页打开，否则交给系统浏览器
 **/
class MyNotificationClickHandler : UmengNotificationClickHandler() {

    override fun openUrl(context: Context, message: UMessage?) {
        // A null message or a non-http(s) deeplink makes link null, and then nothing is opened.
        val link = message?.takeIf { it.deeplink.startsWith("http://") || it.deeplink.startsWith("https://") }
        if (link != null) MessageHandler.json2Obj(link.raw.toString())?.body?.messageType?.takeIf { it.isNotBlank() }?.run {
            WebHelper.getWebHelper()?.clearAndLoad(link.deeplink) ?: RouteNav.WebContainer.with(link.deeplink).startActivity(context)
        } ?: PhoneAppStarter.webBrowser(context, link.deeplink)
    }
}
