// Stand-in for the WeChat app (package com.tencent.mm), which can't run here; the served OpenSDK
// (com.tencent.mm.opensdk, wechat-sdk-android) talks to it through intents. answer() takes a request intent that
// the SDK sent to WeChat and answers it as WeChat would: an intent to the app's <package>.wxapi entry activity,
// built with the SDK's own classes. A sign-in gets a new one-time code; a payment is answered unpaid (the user
// left the payment) unless a test sets paid.
package com.tencent.mm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import java.util.UUID

object WeChatApp {
    /** Whether the user pays; only a test's own call sets it. */
    @JvmStatic
    var paid = false

    /** Answers [request]; false when it is no sign-in or payment request. */
    @JvmStatic
    fun answer(context: Context, request: Intent): Boolean {
        val extras = request.extras ?: return false
        val appPackage = extras.getString("_mmessage_appPackage") ?: return false
        val resp: BaseResp
        val entry: String
        when (extras.getInt("_wxapi_command_type")) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                val req = SendAuth.Req(extras)
                resp = SendAuth.Resp().apply {
                    state = req.state
                    code = UUID.randomUUID().toString().replace("-", "")
                    transaction = req.transaction
                }
                entry = "WXEntryActivity"
            }
            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                val req = PayReq().apply { fromBundle(extras) }
                resp = PayResp().apply {
                    prepayId = req.prepayId
                    errCode = if (paid) BaseResp.ErrCode.ERR_OK else BaseResp.ErrCode.ERR_USER_CANCEL
                    transaction = req.transaction
                }
                entry = "WXPayEntryActivity"
            }
            else -> return false
        }
        return MMessageActV2.send(context, MMessageActV2.Args().apply {
            targetPkgName = appPackage
            targetClassName = "$appPackage.wxapi.$entry"
            bundle = Bundle().also { resp.toBundle(it) }.apply { putString("wx_token_key", "com.tencent.mm.openapi.token") }
            content = request.getStringExtra("_mmessage_content")
        })
    }
}
