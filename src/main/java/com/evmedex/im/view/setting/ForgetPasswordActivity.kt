/*
 * Lets a user reset a forgotten password with a phone number, an SMS code and a new password. The
 * get-code button sends the phone number through AppRepository on the IO dispatcher, then switches
 * to the main thread to show the result and start a 60-second countdown that disables the button.
 * The reset button needs all three fields filled in before it calls the repository; on success it
 * opens LoginActivity and closes this screen. The countdown timer is the one piece of shared
 * state: it is cancelled before each restart and again in onDestroy.
 */
package com.evmedex.im.view.setting

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.widget.Button
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.fenlenor.android.helper.ToastHelper
import com.luck.picture.lib.utils.ToastUtils
import com.evmedex.im.R
import com.evmedex.im.databinding.ActivityForgetPasswordBinding
import com.evmedex.im.helper.overridePendingTransitionCompat
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ForgetPasswordActivity : ComponentActivity() {

    private lateinit var binding: ActivityForgetPasswordBinding
    /**
     * Records the state last applied by updatePasswordVisibility, so the first tap on the toggle
     * passes true.
     */
    private var isPasswordVisible = false
    /**
     * Null until the first code is sent successfully; it is kept so a new countdown or onDestroy
     * can cancel the running one.
     */
    private var countdownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransitionCompat(0);
        binding = ActivityForgetPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initView()
    }

    private fun initView() {
        // 返回按钮
        binding.ivBack.setOnClickListener {
            finish()
        }

        // 显示/隐藏密码切换
        binding.ivPasswordToggle.setOnClickListener {
            updatePasswordVisibility(!isPasswordVisible)
        }

        // 获取验证码
        binding.btnCode.setOnClickListener {
            val phone = binding.etPhone.text.toString().trim()
            // Only a blank value is rejected here; any other text goes to the server as entered.
            if (phone.isEmpty()) {
                ToastHelper.show("请输入有效的手机号码")
                return@setOnClickListener
            }
            this.lifecycleScope.launch(Dispatchers.IO) {
                // A null response or a non-zero code counts as failure, and the server's msg is
                // shown when there is one.
                val response = AppRepository.sendVerifyCode(phone, 0)
                // Runs as a child of the IO coroutine, so it is cancelled with lifecycleScope;
                // toasts and button changes must run on the main thread.
                launch(Dispatchers.Main) {
                    if (response?.code == 0) {
                        ToastHelper.show("验证码发送成功")
                        startCountdown(binding.btnCode)
                    } else {
                        ToastHelper.show(response?.msg ?: "验证码发送失败")
                    }
                }
            }
        }

        // 重置密码
        binding.layoutChange.setOnClickListener {
            val phone = binding.etPhone.text.toString().trim()
            val code = binding.etCode.text.toString().trim()
            val newPwd = binding.etPassword.text.toString().trim()

            if (phone.isEmpty() || code.isEmpty() || newPwd.isEmpty()) {
                ToastHelper.show("请输入完整信息")
                return@setOnClickListener
            }
            this.lifecycleScope.launch(Dispatchers.IO) {
                val response = AppRepository.updUserPassWordByCaptcha(code, phone, newPwd)
                launch(Dispatchers.Main) {
                    if (response?.code == 0) {
                        ToastUtils.showToast(this@ForgetPasswordActivity, "密码修改成功")
                        // 跳转登录页
                        startActivity(Intent(this@ForgetPasswordActivity, LoginActivity::class.java).apply {
                            // CLEAR_TOP removes any activities above an existing LoginActivity in
                            // the task, and finish() then removes this screen as well.
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                        finish()
                    } else {
                        ToastHelper.show(response?.msg ?: "密码重置失败")
                    }
                }
            }
        }
    }

    /**
     * 启动验证码倒计时
     */
    private fun startCountdown(button: Button) {
        // Stops an earlier timer so two timers never write to the same button label.
        countdownTimer?.cancel()
        button.isEnabled = false
        button.text = "60秒后重新获取"

        countdownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down, so 59_999 ms shows as 59.
                val seconds = millisUntilFinished / 1000
                button.text = "${seconds}秒后重新获取"
            }

            override fun onFinish() {
                button.isEnabled = true
                button.text = "获取验证码"
            }
        }.start()
    }

    /**
     * 切换密码可见性
     */
    private fun updatePasswordVisibility(isVisible: Boolean) {
        isPasswordVisible = isVisible
        if (isVisible) {
            // NO_SUGGESTIONS keeps the keyboard from suggesting words while the password is shown
            // as plain text.
            binding.etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            binding.ivPasswordToggle.setImageResource(R.drawable.ic_eye)
        } else {
            binding.etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.ivPasswordToggle.setImageResource(R.drawable.ic_eye_close)
        }
        // Moves the cursor to the end of the text after the inputType change.
        binding.etPassword.setSelection(binding.etPassword.text.length)
    }

    override fun onDestroy() {
        super.onDestroy()
        overridePendingTransitionCompat(1);
        // Stops the timer so it no longer ticks against the button of a destroyed screen.
        countdownTimer?.cancel()
    }
}
