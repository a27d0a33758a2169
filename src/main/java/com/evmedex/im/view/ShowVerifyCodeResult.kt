/*
 * Code 0 starts the countdown on the get-code button and toasts a sent notice; any other code, or
 * a null response, toasts the response message.
 */
package com.evmedex.im.view

import com.evmedex.im.databinding.DialogPhoneVerifyBinding
import com.evmedex.im.model.network.BusinessResponse

/**
 * 显示验证码发送结果并刷新按钮状态。
 */
internal fun LoginActivity.showVerifyCodeResult(response: BusinessResponse<String>?, dialogBinding: DialogPhoneVerifyBinding) {
    if (response?.code == 0) {
        startCountdown(dialogBinding.btnGetCode)
        showToast("验证码已发送")
    } else {
        showToast(response?.message)
    }
}
