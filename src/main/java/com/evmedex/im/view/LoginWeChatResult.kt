package com.evmedex.im.view

import com.evmedex.im.model.network.BusinessResponse

/**
 * Only a non-null response with code 0 stays silent; any other outcome reaches showToast with the
 * response's message, which is null when the response itself is null.
 */
fun handleWeChatLoginResult(
    activity: LoginActivity,
    response: BusinessResponse<Any>?
) {

    if (response != null && response.code == 0) {
        // code == 0 时无需提示
    } else {
        // 响应为空或 code != 0 时提示服务端消息
        activity.showToast(response?.message)
    }
}
