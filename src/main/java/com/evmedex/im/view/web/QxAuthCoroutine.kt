/*
 * Runs a QxHelper login and reports the outcome to resHandler on the main thread. A success passes
 * true with the returned code, while a cancel or any other result shows a short toast and passes
 * false with a message.
 */
package com.evmedex.im.view.web

import android.widget.Toast

import com.evmedex.im.helper.QxHelper
import com.evmedex.im.helper.WWLoginRes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NewJsBridgePluginManager.qxAuth(resHandler: (Boolean, String) -> Unit) {
    // Any exception thrown by the login becomes null, which lands in the failure branch below.
    val res = kotlin.runCatching {
        QxHelper.login()
    }.getOrNull()
    // Switches to the main thread because the toasts below are shown from there.
    withContext(Dispatchers.Main) {
        when (res) {
            is WWLoginRes.Success -> {
                resHandler(true, res.code)
            }
            is WWLoginRes.Cancel -> {
                Toast.makeText(
                    owner.requireActivity(),
                    "取消登录",
                    Toast.LENGTH_SHORT
                ).show()
                resHandler(false, "企业微信登录被取消")
            }
            else -> {
                Toast.makeText(
                    owner.requireActivity(),
                    "登录失败",
                    Toast.LENGTH_SHORT
                ).show()
                resHandler(false, "企业微信登录失败")
            }
        }
    }
}
