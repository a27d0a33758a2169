/*
 * On code 0, starts the code-button countdown and confirms; failures toast a send-failed label
 * plus the message.
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.BusinessResponse

internal fun LoginActivity.showSendCodeResult(response: BusinessResponse<String>?) {
    if (response?.code == 0) {
        startCountdown(binding.btnCode)
        showToast("验证码已发送")
    } else {
        showToast("验证码发送失败：${response?.message}")
    }
}
