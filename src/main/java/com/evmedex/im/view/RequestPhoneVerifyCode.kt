/*
 * Sends a verify code for the phone number through AppRepository, then on the main dispatcher
 * updates the dialog's get-code button or reports the failure.
 */
package com.evmedex.im.view

import androidx.lifecycle.lifecycleScope
import com.evmedex.im.databinding.DialogPhoneVerifyBinding
import com.evmedex.im.model.repository.AppRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 请求手机号验证码并更新重试按钮。
 */
internal fun LoginActivity.requestPhoneVerifyCode(phoneNumber: String, dialogBinding: DialogPhoneVerifyBinding) {
    lifecycleScope.launch {
        val response = AppRepository.sendVerifyCode(phoneNumber, 0)
        launch(Dispatchers.Main) {
            // Only code 0 counts as success, so a null response takes the else branch and toasts a
            // null message.
            if (response?.code == 0) {
                startCountdown(dialogBinding.btnGetCode)
                showToast("验证码已发送")
            } else {
                showToast(response?.message)
            }
        }
    }
}
