/*
 * Toasts a login-failure label followed by the response message, which reads null without a
 * response.
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.BusinessResponse
import com.evmedex.im.model.network.WxLoginData

internal fun LoginActivity.showLoginFailure(result: BusinessResponse<WxLoginData>?) {
    showToast("登录失败：${result?.message}")
}
