/*
 * Starts the one-tap verification login and, on success, passes the token from the callback JSON
 * to jiPushLogin; on failure, only the OTHER_AUTH type shows a toast.
 */
package com.evmedex.im.view

import com.fenlenor.log.Logger
import com.evmedex.im.helper.JVerificationHelper
import org.json.JSONObject

fun LoginActivity.jVerificationAuth() {
    JVerificationHelper.loginAuth(this) { success: Boolean, json: JSONObject ->
        Logger.e("jVerificationAuth", "jVerificationAuth: $success, $json")
        if (!success) {
            val type = json.optString("type")
            if (type == "OTHER_AUTH") {
                showToast("请使用其他方式登录")
            }
        } else {
            val type = json.optString("type")
            val code = json.optString("code")
            // The login token arrives in the msg field.
            val loginToken = json.optString("msg")
            jiPushLogin(loginToken)
        }
    }
}
