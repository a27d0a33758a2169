/*
 * Runs a one-tap phone-number login through the JVerification SDK as a chain of callbacks.
 * loginAuth clears old state, then calls initImpl, preLogin, setUIConfig and loginAuthImpl in that
 * order, and each step calls the next only when the SDK returns its success code. Every outcome
 * reaches the caller's block as a Boolean plus a JSON object built by getResultObject, which also
 * clears the shared isAuthing flag. The isOtherAuth flag is reset when the authorization page is
 * configured and set by that page's custom button, so the final callback can tell a switch to
 * another login method from a plain cancel.
 */
package com.evmedex.im.helper

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.LoginSettings
import cn.jiguang.verifysdk.api.PrivacyBean

import com.fenlenor.android.helper.ToastHelper
import com.fenlenor.extensions.dp2px
import com.fenlenor.extensions.setPaddingTop
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.PhoneUtil
import com.evmedex.im.R
import com.evmedex.im.model.SP

import org.json.JSONObject

object JVerificationHelper {

    /**
     * Blocks overlapping logins; it is set when a chain starts and cleared only inside
     * getResultObject, so it returns to false whenever a result is delivered.
     */
    private var isAuthing = false

    /**
     * True only after the user tapped the other-login button on the current authorization page;
     * loginAuthImpl reads it to map code 6002 to OTHER_AUTH.
     */
    private var isOtherAuth = false

    /**
     * Closes any open authorization page and drops the cached pre-login result; exceptions are
     * only printed.
     */
    fun clearPreLogin() {
        runCatching {
            JVerificationInterface.dismissLoginAuthActivity()
            JVerificationInterface.clearPreLoginCache()
        }.onFailure { it.printStackTrace() }
    }

    fun loginAuth(context: Context, block: (Boolean, JSONObject) -> Unit) {
        // A call made while another is in progress gets an immediate LOADING result instead of
        // starting a second chain.
        if (isAuthing) {
            block(false, getResultObject(AuthType.LOADING, msg = "正在登录中..."))
            isAuthing = true
            return
        }
        // Each attempt starts with the page dismissed and the pre-login cache emptied.
        clearPreLogin()
        isAuthing = true
        // Only exceptions thrown synchronously while starting the chain are caught here; failures
        // reported later by SDK callbacks reach block from inside each step.
        runCatching {
            initImpl(context, block) {
                preLogin(context, block) {
                    setUIConfig(context, block)
                    loginAuthImpl(block)
                }
            }
        }.onFailure {
            block(false, getResultObject(msg = it.message ?: "系统异常，请稍后再试"))
        }
    }

    /**
     * Builds the payload for block with the keys type, code and msg; calling it also ends the
     * current attempt by resetting isAuthing.
     */
    private fun getResultObject(
        type: AuthType = AuthType.FAILED,
        code: String = "",
        msg: String = ""
    ): JSONObject {
        val obj = JSONObject()
        isAuthing = false
        obj.put("type", type)
        obj.put("code", code)
        obj.put("msg", msg)
        return obj
    }

    private fun initImpl(
        context: Context,
        block: (Boolean, JSONObject) -> Unit,
        success: () -> Unit
    ) {
        // The SDK is initialized only once; if it is already initialized, the chain continues at
        // once. The callback treats 8000 as success, and any other code goes to block and is shown
        // as a toast.
        if (!JVerificationInterface.isInitSuccess()) {
            JVerificationInterface.init(context) { code, content ->
                Log.e(TAG, "initImpl code: $code, content: $content")
                if (code == 8000) {
                    success()
                } else {
                    block(false, getResultObject(code = code.toString(), msg = content))
                    ToastHelper.show(content)
                }
            }
            JVerificationInterface.setDebugMode(true) // 开启调试模式
        } else {
            success()
        }
    }

    private const val TAG = "JVerification"

    private fun preLogin(
        context: Context,
        block: (Boolean, JSONObject) -> Unit,
        success: () -> Unit
    ) {
        // A valid cached pre-login skips this step; otherwise preLogin runs with a 5000 ms
        // timeout, 7000 continues the chain, and any other code ends it with a FAILED result and a
        // generic toast.
        if (!JVerificationInterface.isValidePreloginCache(context)) {
            JVerificationInterface.preLogin(context, 5000) { code, content, _ ->
                Log.e(TAG, "preLogin code: $code, content: $content")
                if (code == 7000) {
                    success()
                } else {
                    Log.e(TAG, "预取号失败，错误码: $code，错误信息: $content")
                    block(false, getResultObject(code = code.toString(), msg = content))
                    ToastHelper.show("预取号失败,请稍后再试")
                }
            }
        } else {
            success()
        }
    }

    /**
     * Opens the authorization page with the app-wide context from ContextHolder rather than the
     * caller's, closes it automatically after login, and waits up to 10 * 1000 = 10000 ms.
     */
    private fun loginAuthImpl(block: (Boolean, JSONObject) -> Unit) {
        val loginSettings = LoginSettings()
        loginSettings.isAutoFinish = true // 设置登陆完成后自动关闭授权页
        loginSettings.timeout = 10 * 1000 // 设置超时时间 单位毫秒
        JVerificationInterface.loginAuth(
            ContextHolder.get(),
            loginSettings
        ) { code, token, _, content ->
            if (code == 6000) {
                // On 6000 the token travels in the msg field of the SUCCESS result.
                block(true, getResultObject(AuthType.SUCCESS, code.toString(), token))
            } else {
                // Code 6002 becomes OTHER_AUTH if the custom button dismissed the page and CANCEL
                // otherwise; every other code becomes FAILED.
                val authType = if (code == 6002 && isOtherAuth) {
                    AuthType.OTHER_AUTH
                } else if (code == 6002) {
                    AuthType.CANCEL
                } else {
                    AuthType.FAILED
                }
                val toast = when (authType) {
                    AuthType.OTHER_AUTH -> ""
                    AuthType.CANCEL -> "取消登录"
                    else -> {
                        // For FAILED, a non-empty resultMsg from the CT2 object in content is
                        // shown; otherwise a generic message is shown. OTHER_AUTH shows no toast.
                        val resultMsg = content.optJSONObject("CT2")?.optString("resultMsg")
                        if ((resultMsg?.length ?: 0) > 0) {
                            resultMsg ?: ""
                        } else {
                            "登录失败，请稍后再试"
                        }
                    }
                }

                if (toast.isNotEmpty()) {
                    ToastHelper.show(toast)
                }

                // Failures also pass on whatever token the SDK returned.
                block(false, getResultObject(authType, code.toString(), token))
            }
        }
    }

    private fun setUIConfig(context: Context, block: (Boolean, JSONObject) -> Unit) {
        // baseTop anchors the vertical layout: logo at 150, phone number at 260, custom slogan at
        // 310 (converted with dp2px) and login button at 370.
        val baseTop = 150
        //设置自定义登录界面
        JVerificationInterface.setCustomUIWithConfig(
            JVerifyUIConfig.Builder()
                .setStatusBar() // 设置状态栏
                .setNav()   // 设置导航栏
                .setLogo(baseTop) // 设置Logo
                .setPhoneNumber(baseTop) // 设置手机号码
                .setSloganText() // 设置Slogan
                .setLogBtn(baseTop)  // 设置登录按钮
                .setPrivacy(context) // 设置协议栏
                .addOtherLogBtn(context, block) // 添加切换方式按钮
                .addCustomSlogan(context, baseTop) // 添加自定义Slogan
                .setWebUI(context)
                .build()
        )
    }

    private fun JVerifyUIConfig.Builder.setStatusBar(): JVerifyUIConfig.Builder {
        return setStatusBarColorWithNav(true).setStatusBarTransparent(true)
    }

    private fun JVerifyUIConfig.Builder.setNav(): JVerifyUIConfig.Builder {
        return setNavTransparent(true).setNavHidden(true)
    }

    private fun JVerifyUIConfig.Builder.setLogo(baseTop: Int): JVerifyUIConfig.Builder {
        return setLogoWidth(80).setLogoHeight(80).setLogoHidden(false)
            .setLogoImgPath("logo").setLogoOffsetY(baseTop)
    }

    private fun JVerifyUIConfig.Builder.setPhoneNumber(baseTop: Int): JVerifyUIConfig.Builder {
        return setNumberSize(26).setNumberTextBold(true)
            .setNumberColor(Color.parseColor("#1D2129")).setNumFieldOffsetY(baseTop + 110)
    }

    private fun JVerifyUIConfig.Builder.setSloganText(): JVerifyUIConfig.Builder {
        return setSloganTextColor(Color.parseColor("#c0cfde")).setSloganTextSize(14)
            .setSloganOffsetY(-1).setSloganBottomOffsetY(25)
    }

    private fun JVerifyUIConfig.Builder.setLogBtn(baseTop: Int): JVerifyUIConfig.Builder {
        return setLogBtnText("本机号码一键登录").setLogBtnOffsetY(baseTop + 220)
            .setLogBtnHeight(46).setLogBtnImgPath("bg_logo_btn").setLogBtnTextSize(16)
            .setLogBtnTextBold(true)
    }

    /**
     * The checkbox starts unchecked, so the SDK shows the given toast until the user ticks it. The
     * agreement links are read from the SP keys agreementVersionUrl and policyVersionUrl each time
     * the page is configured.
     */
    private fun JVerifyUIConfig.Builder.setPrivacy(context: Context): JVerifyUIConfig.Builder {
        return setPrivacyState(false)  // 设置隐私条款复选框默认状态
            .setPrivacyTextSize(14) // 设置隐私条款字体大小
            .setPrivacyCheckboxSize(16) // 设置复选框尺寸
            .enableHintToast(
                true,
                Toast.makeText(context, "请先阅读并同意用户协议和隐私协议", Toast.LENGTH_LONG)
            ) //复选框未选中时 Toast的自定义
            .setPrivacyWithBookTitleMark(true) // 设置隐私条款名称是否添加书名号
            .setAppPrivacyColor(Color.parseColor("#666666"), Color.parseColor("#0094FF")) //设置隐私条款颜色
            .setPrivacyText("已阅读并同意", "并授权获取本机号码")
            .setPrivacyNameAndUrlBeanList(
                arrayListOf(
                    PrivacyBean(
                        "用户协议", SP.getValue("agreementVersionUrl", ""), "、"
                    ),
                    PrivacyBean("隐私协议", SP.getValue("policyVersionUrl", ""), "和")
                )
            )
            .setCheckedImgPath("icon_check")
            .setUncheckedImgPath("icon_un_checked")
            .setPrivacyMarginL(24)
            .setPrivacyMarginR(24)
            .setPrivacyMarginB(80)
    }

    private fun JVerifyUIConfig.Builder.addOtherLogBtn(
        context: Context, block: (Boolean, JSONObject) -> Unit
    ): JVerifyUIConfig.Builder {
        // Reset on every page configuration so that a tap on an earlier page cannot mark this
        // attempt as OTHER_AUTH.
        isOtherAuth = false
        val layout = FrameLayout(context)
        // Moves the button down by a third of the screen height; a 2400 px screen gives 800 px of
        // top padding.
        layout.setPaddingTop((PhoneUtil.screenHeight() / 3F).toInt())
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        layout.layoutParams = layoutParams
        val textView = TextView(context)
        textView.text = "其他方式登录"
        textView.textSize = 14F
        textView.setTextColor(Color.parseColor("#333333"))
        textView.setPadding(40, 20, 40, 40)
        textView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Sets the flag before dismissing the page, so that a 6002 in the login callback is
        // classified as OTHER_AUTH rather than CANCEL.
        textView.setOnClickListener {
            isOtherAuth = true
            JVerificationInterface.dismissLoginAuthActivity()
        }
        layout.addView(textView)
        return addCustomView(layout, false, null)
    }

    private fun JVerifyUIConfig.Builder.addCustomSlogan(
        context: Context, baseTop: Int
    ): JVerifyUIConfig.Builder {
        val textView = TextView(context)
        textView.text = "首次验证通过即注册账号"
        textView.textSize = 14F
        textView.setTextColor(Color.parseColor("#212531"))
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // Only this offset goes through dp2px: 150 + 160 = 310 dp from the top, centered
        // horizontally.
        layoutParams.setMargins(0, (baseTop + 160).dp2px(context), 0, 0)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        textView.layoutParams = layoutParams
        return addCustomView(textView, false, null)
    }

    /**
     * Styles the web page that opens the agreement links: a white navigation bar, a bold black
     * title, and a custom back button with the goback image.
     */
    private fun JVerifyUIConfig.Builder.setWebUI(context: Context): JVerifyUIConfig.Builder {
        return setPrivacyNavColor(Color.WHITE)
            .setPrivacyNavTitleTextSize(17)
            .setPrivacyNavTitleTextBold(true)
            .setPrivacyStatusBarColorWithNav(true)
            .setPrivacyStatusBarTransparent(true)
            .setPrivacyNavTitleTextColor(Color.BLACK)
            .setPrivacyNavReturnBtn(ImageView(context).apply {
                setPadding(16, 40, 16, 40)
                setImageResource(R.mipmap.goback)
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT
                )
            })
    }
}
