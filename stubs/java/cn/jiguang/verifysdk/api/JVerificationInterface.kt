// Stand-in for JVerification (cn.jiguang.verifysdk, the carrier one-tap sign-in SDK; not served). No
// carrier and no auth page: pre-login reads this device's own number (the SIM's line 1 number) and
// loginAuth hands back the token "jv-token-<number>", which the backend (here the stand-in server's
// jPush/getPhone) turns back into the phone. Only the members the app calls.
package cn.jiguang.verifysdk.api

import android.content.Context
import android.telephony.TelephonyManager
import org.json.JSONObject

object JVerificationInterface {

    private var initSuccess = false
    /** The number a pre-login found; a login uses it up. */
    private var preLoginPhone: String? = null

    fun init(context: Context, callback: RequestCallback<String>) {
        initSuccess = true
        callback.onResult(8000, "init success")
    }

    fun isInitSuccess() = initSuccess

    fun setDebugMode(debug: Boolean) {}

    fun isValidePreloginCache(context: Context) = preLoginPhone != null

    fun preLogin(context: Context, timeout: Int, listener: PreLoginListener) {
        val phone = try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
        } catch (e: SecurityException) {
            null
        }
        if (phone.isNullOrBlank()) return listener.onResult(7001, "no phone number on this device", null)
        preLoginPhone = phone.removePrefix("+86")
        listener.onResult(7000, "pre login success", null)
    }

    fun setCustomUIWithConfig(config: JVerifyUIConfig) {}

    fun loginAuth(context: Context, settings: LoginSettings, listener: VerifyListener) {
        val phone = preLoginPhone ?: return listener.onResult(6001, "fetch loginToken failed", null, JSONObject())
        preLoginPhone = null
        listener.onResult(6000, "jv-token-$phone", null, JSONObject())
    }

    fun dismissLoginAuthActivity() {}

    fun clearPreLoginCache() {
        preLoginPhone = null
    }
}

fun interface RequestCallback<T> {
    fun onResult(code: Int, content: T)
}

fun interface PreLoginListener {
    fun onResult(code: Int, content: String, operatorReturn: JSONObject?)
}

fun interface VerifyListener {
    fun onResult(code: Int, content: String, operator: String?, operatorReturn: JSONObject)
}
