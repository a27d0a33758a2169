/*
 * Sixty-second countdown in one-second steps. It shows the remaining seconds on the button, then
 * re-enables the button and restores its label.
 */
package com.evmedex.im.view

import android.os.CountDownTimer
import android.widget.Button

class LoginCountdownTimer(
    private val button: Button
) : CountDownTimer(60 * 1000L, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 59,400 ms left shows 59.
        val seconds = millisUntilFinished / 1000
        button.text = "${seconds}秒后重新获取"
    }

    override fun onFinish() {
        button.isEnabled = true
        button.text = "获取验证码"
    }
}
