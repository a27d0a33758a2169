/*
 * Drives the login screen. Every login button here is gated behind the agreement checkbox, and
 * each one hands the entered credentials, a WeChat auth code or a one-tap token to a login helper,
 * most of which run on the IO dispatcher. Those helpers call back into this activity through its
 * public and internal members: loading, toasts, the phone-verify, tenant and unbind dialogs, the
 * countdown and goToNextView. Several of these members post to the main thread themselves. At
 * start it fetches advertisement, privacy and protocol data concurrently and caches their URLs and
 * versions in SP. A completed login ends in goToNextView, which opens the home web container
 * directly or through face capture, and finish also finishes the activities beneath this one.
 */
package com.evmedex.im.view

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.fenlenor.android.manager.PermissionManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.evmedex.im.Constants
import com.evmedex.im.R
import com.evmedex.im.RouteNav
import com.evmedex.im.databinding.ActivityLoginBinding
import com.evmedex.im.databinding.DialogPhoneVerifyBinding
import com.evmedex.im.databinding.DialogPrivacyBinding
import com.evmedex.im.databinding.DialogTenantBinding
import com.evmedex.im.databinding.DialogUnbindBinding
import com.evmedex.im.helper.WxHelper
import com.evmedex.im.helper.overridePendingTransitionCompat
import com.evmedex.im.model.SP
import com.evmedex.im.model.network.TenantListData
import com.evmedex.im.model.network.UserProtocolData
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.dialog.LoadingDialog
import com.evmedex.im.view.face.AddFaceImageActivity
import com.evmedex.im.view.setting.ForgetPasswordActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Activity whose view state chooses the login route; its internal and public members are the
 * callbacks that helpers outside the class use to drive dialogs, loading and navigation.
 */
class LoginActivity : ComponentActivity() {

    /**
     * Internal so helpers elsewhere in the module can reach the views; it is assigned in onCreate
     * before any listener is wired, so reading it earlier throws.
     */
    internal lateinit var binding: ActivityLoginBinding
    /**
     * Created on first use, not at construction; showLoginLoading and hideLoginLoading always
     * touch it on the main dispatcher.
     */
    private val loginLoading by lazy {
        LoadingDialog.create(this)
    }

    /**
     * Holds the one running code countdown; startCountdown cancels it before replacing it and
     * finish cancels it, so no stale timer keeps writing to a button.
     */
    private var countdownTimer: CountDownTimer? = null
    /**
     * Reassigned by each showPrivacyDialog call; the refuse and agree listeners read this field,
     * so they act on the most recent dialog.
     */
    private lateinit var privacyDialog: AlertDialog
    /**
     * False means the password field is masked; the eye icon toggles it and
     * updatePasswordVisibility applies it.
     */
    private var isPasswordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransitionCompat(0)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Only posts background work, so onCreate continues to wire listeners without waiting for
        // the three fetches.
        getDeviceInfo()
        binding.ivPasswordToggle.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            updatePasswordVisibility()
        }

        binding.btnPhone.setOnClickListener {
            if(binding.includeAgreement.cbAgreement.isChecked){
                // Reapplies the current visibility state before the phone panel appears, so the
                // password field's input type matches the eye icon.
                updatePasswordVisibility()
                // Swaps the third-party panel for the phone panel; the back arrow below reverses
                // the swap.
                findViewById<LinearLayout>(R.id.ll_phone).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_third).visibility = View.GONE
            }else{
                showToast("请先同意用户协议")
            }
        }

        //手机号登录页 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_phone).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_third).visibility = View.VISIBLE
        }

        binding.tvLoginWithPhone.setOnClickListener {
           if(binding.includeAgreement.cbAgreement.isChecked){
               // jVerificationAuth suspends, so it runs in lifecycleScope on the main dispatcher
               // rather than on IO.
               lifecycleScope.launch {
                   jVerificationAuth()
               }
           }else{
               showToast("请先同意用户协议")
           }
        }

        binding.btnWechat.setOnClickListener {
            if(binding.includeAgreement.cbAgreement.isChecked){

                // The callback gets null or a response; only ERR_OK reaches loginWithWeChat with
                // the response code, while cancel, deny and other codes are only logged and show
                // nothing to the user.
                WxHelper.wxAuth {
                    if (it == null) {
                        println("微信授权失败：$it")
                        return@wxAuth
                    }
                    when (it.errCode) {
                        BaseResp.ErrCode.ERR_OK -> {
                            loginWithWeChat(code = it.code)
                        }

                        BaseResp.ErrCode.ERR_USER_CANCEL -> {
                            println("微信授权失败：用户取消")
                        }

                        BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                            println("微信授权失败：用户拒绝授权")
                        }

                        else -> {
                            println("微信授权失败：$it")
                        }
                    }
                }

            }else{
                showToast("请先同意用户协议")
            }

        }

        //用户协议
        binding.includeAgreement.tvUserProtocol.setOnClickListener {
            // showUserPolicy receives this coroutine's scope and starts on the IO dispatcher.
            lifecycleScope.launch(Dispatchers.IO) {
                showUserPolicy(this)
            }

        }
        //隐私政策
        binding.includeAgreement.tvUserPrivacy.setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                fetchUserPrivacy()
            }

        }
        //同意用户协议
        binding.includeAgreement.cbAgreement.setOnCheckedChangeListener { v, isChecked ->
            lifecycleScope.launch {
                // Every change is persisted, unchecking as well as checking.
                savePolicyChoice(isChecked)
            }
        }

        //验证码登录方式
        binding.btnVerifyCode.setOnClickListener {
            // imCode visibility acts as the mode flag: the login handler reads it to choose
            // captcha login over password login.
            binding.imCode.visibility = View.VISIBLE
            binding.imPhone.visibility = View.GONE
            //隐藏 密码输入框
            binding.layoutMima.visibility = View.GONE
            //显示 验证码输入框 按钮
            binding.layoutVerify.visibility = View.VISIBLE
            binding.tvAccount.text = "手机号："
            binding.etPhone.hint = "请输入手机号码"
            // Clearing both fields on each switch stops an account typed for one mode from being
            // submitted in the other.
            binding.etPhone.setText("")
            binding.etCode.setText("")
        }
        //手机号登录方式
        binding.btnPhoneLogin.setOnClickListener {
            binding.imPhone.visibility = View.VISIBLE
            binding.imCode.visibility = View.GONE
            binding.layoutVerify.visibility = View.GONE
            binding.layoutMima.visibility = View.VISIBLE
            binding.tvAccount.text = "账号/手机号："
            binding.etPhone.hint = "请输入账号/手机号"
            binding.etPhone.setText("")
            binding.etPassword.setText("")
        }
        //获取验证码
        binding.btnCode.setOnClickListener {
            val phoneNumber = binding.etPhone.text.toString().trim()

            // An invalid number such as 12912345678 is rejected before any request; a valid one
            // goes to checkPhoneNumber on IO. This handler does not start the countdown itself.
            if (!isPhoneNumberValid(phoneNumber)) {
                showToast("请输入有效的手机号码")
                return@setOnClickListener
            }
            lifecycleScope.launch(Dispatchers.IO) {
                checkPhoneNumber(
                    this@LoginActivity,
                    phoneNumber
                )
            }
        }
        //登录
        binding.layoutLogin.setOnClickListener {
            // Checks run in order: agreement, non-empty account, then mode-specific input. The
            // first failing check shows a toast and ends the click. The catch covers only this
            // synchronous part, such as building the JSON body; failures inside the launched
            // coroutines do not reach it.
            try {
                //同意用户协议
                if(!binding.includeAgreement.cbAgreement.isChecked){
                    showToast("请先同意用户协议")
                    return@setOnClickListener
                }

                val accountPhone = binding.etPhone.text.toString().trim()
                if (accountPhone.isEmpty()) {
                    showToast("请输入账号/手机号码")
                    return@setOnClickListener
                }
                // Captcha mode when the code icon is visible, set by the verify-code button;
                // password mode otherwise.
                if (binding.imCode.isVisible) {
                    //验证码登录
                    val code = binding.etCode.text.toString().trim()
                    if (code.isEmpty()) {
                        showToast("请输入验证码")
                        return@setOnClickListener
                    }

                    showLoginLoading()
                    // For account 13800000000 and code 123456 the body carries loginType
                    // CAPTCHA_LOGIN, loginKey 13800000000 and captcha 123456, sent as UTF-8 JSON.
                    val json = JSONObject().apply {
                        put("loginType", "CAPTCHA_LOGIN")
                        put("loginKey", accountPhone)
                        put("captcha", code)
                    }
                    val requestBody = json.toString().toRequestBody(
                        "application/json;charset=UTF-8".toMediaType()
                    )
                    lifecycleScope.launch(Dispatchers.IO) {
                        loginWithCaptcha(
                            this@LoginActivity,
                            accountPhone,
                            requestBody
                        )
                    }
                } else {
                    // 密码登录
                    val password = binding.etPassword.text.toString().trim()
                    if (accountPhone.isEmpty()) return@setOnClickListener
                    // A password-mode account is routed by its shape. 13800000000 matches the
                    // mobile pattern and goes to loginWithPhone. Something like A1024 fails it and
                    // goes to loginByWorkCodeAndPassword. Both routes need a non-empty password.
                    if (accountPhone.isNotEmpty() && isPhoneNumberValid(accountPhone)) {
                        if (password.isEmpty()) {
                            hideLoginLoading()
                            showToast("请输入密码")
                            return@setOnClickListener
                        }
                        showLoginLoading()
                        lifecycleScope.launch(Dispatchers.IO) {
                            loginWithPhone(
                                accountPhone,
                                password
                            )
                        }
                    } else {
                        if (!isPhoneNumberValid(accountPhone)) {
                            if (password.isEmpty()) {
                                hideLoginLoading()
                                showToast("请输入密码")
                                return@setOnClickListener
                            }
                            showLoginLoading()
                            lifecycleScope.launch(Dispatchers.IO) {
                                loginByWorkCodeAndPassword(
                                    accountPhone,
                                    password
                                )
                            }
                        }
                    }
                }
            }catch (e:Exception){
                hideLoginLoading()
                e.printStackTrace()
            }

        }

        // 忘记密码跳转
        binding.tvForgetPassword.setOnClickListener {
            // Opens password recovery without the agreement check that the login buttons require.
            startActivity(Intent(this, ForgetPasswordActivity::class.java))
        }
    }

    /**
     * Public entry for a WeChat auth code. A null code ends with a toast and no request; otherwise
     * loginWithWeChatCode runs on IO with this coroutine's scope.
     */
    fun loginWithWeChat(code: String?) {
        if (code == null) {
            showToast("微信授权失败，请重试")
            return;
        }
        lifecycleScope.launch(Dispatchers.IO) {
            loginWithWeChatCode(this,code)
        }
    }

    /**
     * Visible mode uses plain text without suggestions and the open-eye icon; hidden mode uses the
     * password variation and the closed-eye icon.
     */
    private fun updatePasswordVisibility() {
        if (isPasswordVisible) {
            binding.etPassword.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            binding.ivPasswordToggle.setImageResource(R.drawable.ic_eye)
        } else {
            binding.etPassword.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.ivPasswordToggle.setImageResource(R.drawable.ic_eye_close)
        }
        // Changing inputType can move the caret, so it is put back at the end, for example at
        // index 8 for an 8-character password.
        binding.etPassword.setSelection(binding.etPassword.text.length)
    }

    /**
     * Posted to the main dispatcher so IO coroutines can call it directly.
     */
    fun showLoginLoading() {
        lifecycleScope.launch(Dispatchers.Main) {
            loginLoading.show()
        }
    }

    /**
     * Also posted to the main dispatcher; if nothing was shown yet, the lazy dialog is created and
     * then hidden.
     */
    fun hideLoginLoading() {
        lifecycleScope.launch(Dispatchers.Main) {
            loginLoading.hide()
        }
    }

    /**
     * Entry for a one-tap login token. It shows loading, then runs jiPushLoginFlow on the main
     * dispatcher with the coroutine scope, this activity and the token.
     */
    fun jiPushLogin(loginToken: String) {
        showLoginLoading()
        lifecycleScope.launch {
            jiPushLoginFlow(this,this@LoginActivity,loginToken)
        }
    }
    /**
     * @param openidOrPhone 三方登录openid或者手机号
     * @param isBind 是否为绑定页
     * */
    internal fun showDialog(openidOrPhone: String?, isBind: Boolean = false) {
        // Builds a non-cancelable phone-and-code dialog. With isBind true it uses the unbind title
        // and button, and the phone is prefilled from openidOrPhone and locked. Otherwise the user
        // types the phone, and openidOrPhone is only passed on to ShowDialogWork.
        val dialogBinding = DialogPhoneVerifyBinding.inflate(LayoutInflater.from(this))

        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .setCancelable(false).create()
        dialogBinding.apply {
            tvTitle.text = if (isBind) "解绑确认" else "手机验证码"
            btnConfirm.text = if (isBind) "提交解绑" else "确认绑定"

            if (isBind) {
                etPhone.setText(openidOrPhone)
                etPhone.isEnabled = false
            }

            btnGetCode.setOnClickListener {
                val phone = etPhone.text.toString().trim()
                if (!isPhoneNumberValid(phone)) {
                    showToast("请输入有效的手机号码")
                    return@setOnClickListener
                }
                // Both branches apply the same phone check first. isBind passes the dialog binding
                // to requestPhoneVerifyCode. The other branch passes scope, phone, activity,
                // dialog and binding to checkPhone. Both run on IO.
                if (isBind) {
                    //绑定页面
                    lifecycleScope.launch(Dispatchers.IO) {
                        requestPhoneVerifyCode(
                            phone,
                            this@apply
                        )

                    }
                } else {
                    lifecycleScope.launch(Dispatchers.IO) {
                        checkPhone(
                            this,
                            phone,
                            this@LoginActivity,
                            dialog,
                           this@apply
                        )
                    }
                }
            }
            btnConfirm.setOnClickListener {
                val phone = etPhone.text.toString().trim()
                val code = etCode.text.toString().trim()

                // The first failing branch wins. It checks the phone shape, then, outside isBind
                // mode, a stored platformCode, then a code of exactly six characters, so 12345 and
                // 1234567 are both refused. Digits are not checked here.
                when {
                    !isPhoneNumberValid(phone) -> showToast("请输入有效的手机号码")
                    !isBind && SP.getValue("platformCode", "").isEmpty() -> showToast("请先选择租户")
                    code.length != 6 -> showToast("请输入6位验证码")
                    else -> {
                        // Loading starts before ShowDialogWork runs on IO with that coroutine's
                        // scope; this method does not hide it again.
                        showLoginLoading()
                        lifecycleScope.launch(Dispatchers.IO) {
                            ShowDialogWork(
                                isBind,
                                phone,
                                code,
                                this@LoginActivity,
                                openidOrPhone,
                                dialog
                            ).run(this)
                        }
                    }
                }
            }
            btnCancel.setOnClickListener {
                dialog.dismiss()
            }
        }


        dialog.apply {
            setCanceledOnTouchOutside(false)
            show()
            // Sized after show(): 95% of the screen width, so 1080 px gives 1026 px, and the
            // height wraps the content.
            window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.95).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * 处理租户逻辑
     *
     * @param tenantList 租户列表
     */
    suspend fun showTenantListDialog(tenantList: List<TenantListData>) =
        suspendCancellableCoroutine<String?> { continuation ->
            lifecycleScope.launch(Dispatchers.Main) {
                // On confirm, the dialog is dismissed before resume; the dismiss listener checks
                // isActive so the continuation is resumed only once. A second resume would
                // throw.
                try {
                    // The caller stays suspended until one of the listeners below resumes the
                    // continuation with a platformCode or null.
                    val dialogBinding =
                        DialogTenantBinding.inflate(LayoutInflater.from(this@LoginActivity))
                    val dialog = AlertDialog.Builder(this@LoginActivity)
                        .setView(dialogBinding.root)
                        .setCancelable(true)
                        .create()


                    // Wheel entries follow tenantList order, and a null name shows as an empty
                    // entry; TenantItemSelectedListener gets the same list and the shared holder.
                    dialogBinding.wheelTenant.setData(tenantList.map { it.name ?: "" })
                    // Shared mutable holder, so the selection listener and the confirm listener
                    // see the same current platformCode.
                    val platformCode = Ref.ObjectRef<String>()
                    // The first tenant is preselected and written to SP at once, before any user
                    // choice. An empty list stores an empty string, which showDialog's confirm
                    // check treats as no tenant chosen.
                    platformCode.element = tenantList.firstOrNull()?.platformCode ?: ""
                    SP.putValue("platformCode", platformCode.element)
                    dialogBinding.wheelTenant.setOnItemSelectedListener(
                        TenantItemSelectedListener(platformCode, tenantList)
                    )


                    // 设置确认按钮
                    // Confirm resumes with the selected platformCode. Cancel clears it; cancel, the
                    // back key (the dialog is cancelable) and any other dismissal resume with null.
                    dialogBinding.tvConfirm.setOnClickListener(
                        TenantConfirmClickListener(dialog, continuation, platformCode)
                    )

                    // 设置取消按钮
                    dialogBinding.tvCancel.setOnClickListener(TenantClearClickListener(dialog, continuation))

                    // 点击外部不可取消
                    dialog.setCanceledOnTouchOutside(false)

                    // 监听对话框消失事件
                    dialog.setOnDismissListener(TenantDismissListener(continuation))

                    dialog.show()
                    // 设置对话框底部
                    dialog.window?.apply {
                        // After show() the dialog becomes a bottom sheet: full width, content
                        // height, transparent background and the bottom dialog animation.
                        setGravity(Gravity.BOTTOM)
                        setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        setBackgroundDrawableResource(android.R.color.transparent)
                        setWindowAnimations(R.style.DialogBottomAnimation)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    /**
     * Accepts exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more digits.
     * 13912345678 passes; 12912345678, 1391234567 and +8613912345678 all fail.
     */
    private fun isPhoneNumberValid(phoneNumber: String): Boolean {
        val phoneRegex = "^1[3-9]\\d{9}$"
        return phoneNumber.matches(Regex(phoneRegex))
    }


    /**
     * Runs 60 s with a 1 s tick. The label shows whole seconds by integer division, so 45800 ms
     * reads 45. onFinish re-enables the button and restores the get-code label.
     */
    private inner class ButtonCountdownTimer(private val button: Button) :
        CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            button.text = "${millisUntilFinished / 1000}秒后重新获取"
        }

        override fun onFinish() {
            button.isEnabled = true
            button.text = "获取验证码"
        }
    }

    /**
     * Cancelling first leaves only one timer driving a button; the button stays disabled until
     * onFinish, and its text is set at once rather than at the first tick.
     */
    internal fun startCountdown(button: Button) {
        countdownTimer?.cancel()
        button.isEnabled = false
        button.text = "60秒后重新获取"
        countdownTimer = ButtonCountdownTimer(button).start()
    }

     /**
      * Routing after login. Without the customized-phone flag, it hides loading and opens the home
      * URL. With the flag, facialRecognition on the work code decides the route. No data shows the
      * message or a fallback, clears lastUser_token and stays here. Otherwise the returned token
      * and the check interval are stored, with a null interval stored as 0.
      */
     internal fun goToNextView() {
        lifecycleScope.launch {
            //个性化及定制化包
            if (SP.isCustomizedPhone()) {
                val faceRes = AppRepository.facialRecognition(SP.workCode())
                hideLoginLoading()
                val faceData = faceRes?.data ?: run {
                    showToast(faceRes?.msg ?: "系统异常，请稍后重试。")
                    SP.putValue("lastUser_token", "")
                    return@launch
                }
                if (!faceData.msg.isNullOrEmpty()) {
                    showToast(faceData.msg)
                }

                val loginResult = faceData.loginResult
                SP.putValue("lastUser_token", loginResult?.accessToken ?: "")
                SP.putValue("faceTimeOut", faceData.facialRecognitionCheckInterval?.toLong() ?: 0L)

                // A null type, or any type not listed, ends here without navigating. pass and
                // signAndThrow continue to home only when a face feature is already stored. sign
                // always goes through camera permission to face capture or to the permission hint.
                // unpass and wait clear the stored token and stay on this screen.
                when (faceData.type ?: return@launch) {
                    "pass", "signAndThrow" -> {
                        if (SP.faceFeature().isEmpty()) {
                            if (PermissionManager.coRequestAllPermissions(
                                    this@LoginActivity,
                                    "安逸途需采集人脸信息进行登录验证,请开启相机权限.",
                                    *arrayOf(Manifest.permission.CAMERA)
                                )
                            ) {
                                startActivity(
                                    Intent(
                                        this@LoginActivity,
                                        AddFaceImageActivity::class.java
                                    )
                                )
                                // finish is the override below, so this also cancels the timer and
                                // finishes the activities beneath.
                                finish()
                            } else {
                                withContext(Dispatchers.Main) {
                                    showCameraPermissionHint(this@LoginActivity)
                                }
                            }
                            return@launch
                        }
                    }
                    "sign" -> {
                        if (PermissionManager.coRequestAllPermissions(
                                this@LoginActivity,
                                "安逸途需采集人脸信息进行登录验证,请开启相机权限.",
                                *arrayOf(Manifest.permission.CAMERA)
                            )
                        ) {
                            startActivity(
                                Intent(
                                    this@LoginActivity,
                                    AddFaceImageActivity::class.java
                                )
                            )
                            finish()
                        } else {
                            withContext(Dispatchers.Main) {
                                showCameraPermissionHint(this@LoginActivity)
                            }
                        }
                        return@launch
                    }
                    "unpass" -> {
                        SP.putValue("lastUser_token", "")
                        return@launch
                    }
                    "wait" -> {
                        SP.putValue("lastUser_token", "")
                        return@launch
                    }
                    else -> return@launch
                }
                // Reached only from pass or signAndThrow when a face feature already exists.
                RouteNav.WebContainer.with(Constants.homeUrl).startActivity(this@LoginActivity)
                finish()
            } else {
                hideLoginLoading()
                RouteNav.WebContainer.with(Constants.homeUrl).startActivity(this@LoginActivity)
                finish()
            }
        }
    }

 override fun finish() {
        // Beyond the default finish, it cancels any countdown, hides loading and applies the exit
        // transition. finishAffinity then also finishes the activities below this one in the task
        // that share its affinity.
        super.finish()
        countdownTimer?.cancel()
        hideLoginLoading()
        overridePendingTransitionCompat(1)
        finishAffinity()
    }


    private fun getDeviceInfo() {
        kotlin.runCatching {
            // A single IO coroutine does all the work. The checkbox sync is posted to the main
            // dispatcher first, then the three fetches start.
            lifecycleScope.launch(Dispatchers.IO) {

                launch(Dispatchers.Main) {
                    syncAgreementCheckbox(this@LoginActivity)
                }


                // The three requests run concurrently, so awaiting them in sequence takes about as
                // long as the slowest one; any null result is skipped.
                val advertisement = async { fetchAdvertisement() }
                val privacy = async { fetchPrivacyProtocol() }
                val protocol = async { fetchUserProtocol() }


                val awaitedAdvertisement = advertisement.await()
                val awaitedPrivacy = privacy.await()
                val awaitedProtocol = protocol.await()


                // 保存广告图片地址
                awaitedAdvertisement?.let {
                    // A missing image URL is stored as an empty string, overwriting an earlier
                    // value.
                    it.data?.let { data ->
                        SP.putValue("advertisement", data.img ?: "")
                    }
                }

                awaitedPrivacy?.let {
                    awaitedPrivacy.data?.let {
                        SP.putValue("policyVersionUrl", it.url ?: "")
                        SP.putValue("policyVersion", it.version ?: "")
                        // The privacy dialog opens on its own only while the policy is not agreed
                        // and isFirstAgreed holds; refusing in that dialog writes firstAgreed
                        // false.
                        if (!SP.agreed() && SP.isFirstAgreed()) {
                            launch(Dispatchers.Main) {
                                this@LoginActivity.showPrivacyDialog(it)
                            }
                        }
                    }
                }


                awaitedProtocol?.let { protocol ->
                    protocol.data?.let {
                        SP.putValue("agreementVersion", it.version ?: "")
                        SP.putValue("agreementVersionUrl", it.url ?: "")
                    }
                }

            }
        }.exceptionOrNull()
    }

    /**
     * Posts to the main dispatcher, so IO coroutines may call it. Back and outside taps cannot
     * close this dialog; the close icon dismisses it.
     */
    internal fun showUnBindDialog(phone: String?, dataType: Int = 0) {
        lifecycleScope.launch(Dispatchers.Main) {
            val dialogBinding = DialogUnbindBinding.inflate(LayoutInflater.from(this@LoginActivity))
            val dialog = AlertDialog.Builder(this@LoginActivity)
                .setView(dialogBinding.root)
                .setCancelable(false) // 禁止点击外部关闭
                .create()
            dialogBinding.ivClose.setOnClickListener { dialog.dismiss() }
            val fullText =
                "如您原设备已丢失，点击此处“申请换绑”通过审核后可以进行设备换绑"
            val spannable = SpannableString(fullText)
            // 设置可点击部分
            val clickableText = "申请换绑"
            // start comes from indexOf on the literal, so the span covers exactly that phrase; the
            // phrase must stay inside fullText, or start becomes -1 and setSpan throws.
            val start = fullText.indexOf(clickableText)
            val end = start + clickableText.length
            // BindPhoneSpan receives the dialog, this activity twice and the phone; the click
            // behaviour lives there.
            val clickableSpan =
                BindPhoneSpan(dialog, this@LoginActivity, phone, this@LoginActivity)

            spannable.setSpan(
                clickableSpan,
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 应用到TextView
            dialogBinding.tvApplySwitch.apply {
                text = spannable
                // ClickableSpan taps are delivered only through a movement method such as
                // LinkMovementMethod.
                movementMethod = LinkMovementMethod.getInstance() // 必须设置
                highlightColor = Color.TRANSPARENT // 点击时取消高亮
            }

            dialog.apply {
                setCanceledOnTouchOutside(false)
                show()
                window?.setLayout(
                    (resources.displayMetrics.widthPixels * 0.95).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    internal fun showPrivacyDialog(userProtocolData: UserProtocolData) {
        // Builds a new bottom dialog on every call. policyContent is inserted as raw HTML into the
        // body of a fixed page, and a null value gives an empty body.
        val dialogBinding = DialogPrivacyBinding.inflate(LayoutInflater.from(this@LoginActivity))

        // 创建对话框
        privacyDialog = AlertDialog.Builder(this@LoginActivity)
            .setView(dialogBinding.root)
            .setCancelable(false) // 禁止点击外部关闭
            .create()

        dialogBinding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            val htmlData = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body { margin: 16px; line-height: 1.6; }
                </style>
            </head>
            <body>
                ${userProtocolData.policyContent ?: ""}
            </body>
            </html>
        """.trimIndent()

            // With a null base URL the page loads as about:blank, so relative links in
            // policyContent have no base to resolve against.
            loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null)
        }


        dialogBinding.tvRefuse.setOnClickListener {
            // Refuse stores policyAgreed false and, only when isFirstAgreed is true, writes
            // firstAgreed false; it does not touch the agreement checkbox.
            SP.putValue("policyAgreed", false)
            if (SP.isFirstAgreed()) {
                SP.putValue("firstAgreed", false)
            }
            privacyDialog.dismiss()
        }

        dialogBinding.tvAgree.setOnClickListener {
            // The dialog closes before PrivacyAgreeWork runs on the main dispatcher.
            privacyDialog.dismiss()
            lifecycleScope.launch {
                PrivacyAgreeWork(this@LoginActivity).run()
            }

        }

        // 设置基本属性
        privacyDialog.apply {
            setCanceledOnTouchOutside(false) // 禁止点击外部关闭
            // A freshly built dialog is not showing, so show() runs here. The window is then
            // anchored at the bottom at full width and 68% of the screen height, so 2400 px gives
            // 1632 px.
            if (!isShowing) show()

            // 设置对话框底部
            window?.apply {
                setGravity(Gravity.BOTTOM)
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                     (resources.displayMetrics.heightPixels *0.68).toInt()
                )
                setBackgroundDrawableResource(android.R.color.transparent)
                setWindowAnimations(R.style.DialogBottomAnimation)
            }
        }
    }

    internal fun showToast(msg: String?) {
        // Posted through lifecycleScope on the main dispatcher so any thread may call it;
        // ShowToastWork gets the message as given, null included.
        lifecycleScope.launch {
            ShowToastWork(msg).run()
        }
    }
}
