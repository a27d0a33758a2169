/*
 * On code 0, starts the code-button countdown and confirms the send; otherwise toasts the bare
 * server message.
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.BusinessResponse

internal fun LoginActivity.showSendCodeResultPlain(response: BusinessResponse<String>?) {
    if (response?.code == 0) {
        startCountdown(binding.btnCode)
        showToast("验证码已发送")
    } else {
        showToast(response?.message)
    }
}
