/*
 * A settings screen that reads a "phone" extra and passes it on to the device-binding and password
 * screens. It also opens a confirmation dialog whose confirm button calls the repository logout
 * request off the main thread. On success it opens the login screen and closes itself.
 */
package com.evmedex.im.view.setting

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.fenlenor.android.helper.ToastHelper
import com.luck.picture.lib.utils.ToastUtils
import com.evmedex.im.databinding.ActivtyUserSettingBinding
import com.evmedex.im.databinding.DialogLogOffBinding
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UserSettingActivity : ComponentActivity() {

    private lateinit var binding: ActivtyUserSettingBinding
    /**
     * Read from the "phone" intent extra. An absent extra becomes an empty string, which is still
     * forwarded unchanged to both sub-screens.
     */
    private lateinit var phone: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivtyUserSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        phone = intent.getStringExtra("phone") ?: ""

        initView()
    }

    private fun initView() {
        binding.ivBack.setOnClickListener { finish() }

        binding.tvDevice.setOnClickListener {
            val intent = Intent(this, DeviceBindActivity::class.java)
            intent.putExtra("phone", phone)
            startActivity(intent)
        }

        binding.tvMima.setOnClickListener {
            val intent = Intent(this, PasswordSettingActivity::class.java)
            intent.putExtra("phone", phone)
            startActivity(intent)
        }

        binding.btnLogout.setOnClickListener { showDialog() }

    }

    /**
     * The dialog is non-cancellable and ignores outside touches, so only its two buttons close it.
     */
    private fun showDialog() {
        val dialogBinding = DialogLogOffBinding.inflate(LayoutInflater.from(this))
        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .setCancelable(false)
            .create()

        dialogBinding.btnConfirm.setOnClickListener {
            // The request runs on the IO dispatcher and its result is handled on Main, because
            // toasts, dismissing and starting activities touch the UI; lifecycleScope cancels the
            // work if this activity is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                val response = AppRepository.logoutUserTwoByLongUserId()

                launch(Dispatchers.Main) {
                    // Success needs a non-null response with code 0. Otherwise the response
                    // message is shown, null when no response came back, and the dialog stays
                    // open.
                    if (response != null && response.code == 0) {
                        ToastHelper.show("账号注销成功，您可以重新登录！")
                        dialog.dismiss()
                        startActivity(Intent(this@UserSettingActivity, LoginActivity::class.java))
                        finish()
                    } else {
                        ToastUtils.showToast(this@UserSettingActivity, response?.message)
                    }
                }
            }
        }

        dialogBinding.btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // Sized after show to 90% of the screen width, for example 1080 px gives 972 px; the
        // height wraps its content.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.90).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

}
