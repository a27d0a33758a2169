/*
 * Code 0 starts the countdown on the get-code button again with a sent toast; any other code, or a
 * null response, toasts its message.
 */
package com.evmedex.im.view

import com.evmedex.im.databinding.DialogPhoneVerifyBinding
import com.evmedex.im.model.network.BusinessResponse

/**
 * 显示重发验证码结果。
 */
internal fun LoginActivity.showVerifyCodeRetryResult(response: BusinessResponse<String>?, dialogBinding: DialogPhoneVerifyBinding) {
    if (response?.code == 0) {
        startCountdown(dialogBinding.btnGetCode)
        showToast("验证码已发送")
    } else {
        showToast(response?.message)
    }
}
