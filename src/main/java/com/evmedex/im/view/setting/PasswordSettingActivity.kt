/*
 * Lets the user change their password. Three input fields are checked locally first. The new and
 * old passwords are then sent through AppRepository in a coroutine tied to the activity's
 * lifecycle. If the response has code 0, a few stored values are blanked through SP and the app
 * returns to LoginActivity. Any other outcome shows a failure toast and leaves the screen open.
 * Each of the three eye icons switches its own field between masked and plain text.
 */
package com.evmedex.im.view.setting

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.luck.picture.lib.utils.ToastUtils
import com.evmedex.im.R
import com.evmedex.im.databinding.ActivityPasswordSettingBinding
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.LoginActivity
import kotlinx.coroutines.launch

class PasswordSettingActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before initView runs, so every listener can rely on it being set.
     */
    private lateinit var binding: ActivityPasswordSettingBinding
    private lateinit var phone: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPasswordSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Falls back to an empty string when the extra is absent, so the lateinit field is always
        // initialised.
        phone = intent.getStringExtra("phone") ?: ""
        initView()
    }

    private fun initView() {
        binding.ivBack.setOnClickListener { finish() }

        binding.btnCancel.setOnClickListener { finish() }

        // The checks run in order and stop at the first failure, so only one toast appears per
        // tap. No length or strength rule is applied here.
        binding.btnConfirm.setOnClickListener {
            val oldPassword = binding.etOldPassword.text.toString()
            val newPassword = binding.etNewPassword.text.toString()
            val confirmPassword = binding.etConfirmPassword.text.toString()

            if (oldPassword.isEmpty()) {
                ToastUtils.showToast(this, "请输入旧密码")
                return@setOnClickListener
            }
            if (newPassword.isEmpty()) {
                ToastUtils.showToast(this, "请输入新密码")
                return@setOnClickListener
            }
            if (confirmPassword.isEmpty()) {
                ToastUtils.showToast(this, "请确认新密码")
                return@setOnClickListener
            }
            // Only the new and confirmation fields are compared. The old password is not checked
            // locally and is only passed on to updUserPassWord.
            if (newPassword != confirmPassword) {
                ToastUtils.showToast(this, "两次输入的新密码不一致")
                return@setOnClickListener
            }

            // The coroutine is cancelled when the activity is destroyed, so the toast and
            // navigation below do not run after that.
            lifecycleScope.launch {
                // The argument order is new password first, then old.
                val response = AppRepository.updUserPassWord(newPassword, oldPassword)
                // A null response and any non-zero code both fall through to the failure toast.
                if (response != null && response.code == 0) {
                    ToastUtils.showToast(this@PasswordSettingActivity, "密码修改成功")

                    // Clear the cached session data before returning to login
                    SP.putValue("MSGCONTENT", "")
                    SP.putValue("msgId", "")
                    SP.putValue("lastUser_token", "")

                    val intent = Intent(this@PasswordSettingActivity, LoginActivity::class.java)
                    // CLEAR_TOP drops any activities stacked above an existing LoginActivity in
                    // the task. The finish() call then removes this screen as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                } else {
                    ToastUtils.showToast(this@PasswordSettingActivity, "密码修改失败")
                }
            }
        }

        binding.ivPasswordToggle1.setOnClickListener {
            // The test matches the exact combined flag value, so a field whose inputType carries
            // any other flag counts as visible and the tap masks it. Masked fields show ic_eye and
            // plain ones show ic_eye_close.
            if (binding.etOldPassword.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                binding.etOldPassword.inputType = InputType.TYPE_CLASS_TEXT
                binding.ivPasswordToggle1.setImageResource(R.drawable.ic_eye_close)
            } else {
                binding.etOldPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                binding.ivPasswordToggle1.setImageResource(R.drawable.ic_eye)
            }
            // Puts the cursor back at the end of the text after the inputType change, so typing
            // continues after what is already entered.
            binding.etOldPassword.setSelection(binding.etOldPassword.text.length)
        }

        // Same toggle as above, for the new-password field and its icon.
        binding.ivPasswordToggle2.setOnClickListener {
            if (binding.etNewPassword.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                binding.etNewPassword.inputType = InputType.TYPE_CLASS_TEXT
                binding.ivPasswordToggle2.setImageResource(R.drawable.ic_eye_close)
            } else {
                binding.etNewPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                binding.ivPasswordToggle2.setImageResource(R.drawable.ic_eye)
            }
            binding.etNewPassword.setSelection(binding.etNewPassword.text.length)
        }

        // Same toggle again, for the confirmation field and its icon.
        binding.ivPasswordToggle3.setOnClickListener {
            if (binding.etConfirmPassword.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                binding.etConfirmPassword.inputType = InputType.TYPE_CLASS_TEXT
                binding.ivPasswordToggle3.setImageResource(R.drawable.ic_eye_close)
            } else {
                binding.etConfirmPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                binding.ivPasswordToggle3.setImageResource(R.drawable.ic_eye)
            }
            binding.etConfirmPassword.setSelection(binding.etConfirmPassword.text.length)
        }
    }
}
