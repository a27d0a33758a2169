/*
 * Wraps the WeChat OpenSDK for payment and login. One lazily created IWXAPI is shared by all
 * calls. A payment request keeps the web callbackId until setResult sends the outcome to every web
 * page's JS bridge. A login request stores its callback in wxCallback under a key, and wxRes later
 * removes and runs it when a response with that key arrives.
 */
package com.evmedex.im.helper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.core.content.ContextCompat

import com.fenlenor.util.ContextHolder
import com.fenlenor.util.Utils
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.evmedex.im.view.web.WebHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

object WxHelper {

    const val APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * Created on first use, which may be on the IO thread started by play; the receiver registers
     * the app again whenever WeChat sends the refresh broadcast.
     */
    private val wxApi: IWXAPI by lazy {
        val context = ContextHolder.get()
        WXAPIFactory.createWXAPI(context, APP_ID).apply {
            registerApp(APP_ID)
            //注册从微信后台跳转回来的广播
            val broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    registerApp(APP_ID)
                }
            }
            val intentFilter = IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // The receiver is exported because the broadcast comes from the WeChat app; below
                // Android 13 no flag is passed.
                context.registerReceiver(broadcastReceiver, intentFilter, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Context.RECEIVER_EXPORTED else 0)
            } else{
                ContextCompat.registerReceiver(context, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED)
            }
        }
    }


    /**
     * Only one payment can be pending: a second play call replaces this id before the first result
     * is sent.
     */
    private var callbackId: String? = null

    /**
     * Keyed by the auth state or the response transaction; an entry stays until a response with
     * its key arrives.
     */
    private val wxCallback = mutableMapOf<String, ((BaseResp) -> Unit)>()

    fun play(args: JSONObject, callbackId: String) {
        this.callbackId = callbackId
        // The request is built and sent off the main thread. Only a failure is reported here, and
        // callbackId stays set until setResult is called.
        Utils.appScope.launch(Dispatchers.IO) {
            try {
                val req = PayReq()
                req.appId = APP_ID
                req.partnerId = args.checkValue("partnerId")
                req.prepayId = args.checkValue("prepayId")
                req.nonceStr = args.checkValue("nonceStr") //获取到的随机字符串
                req.timeStamp = args.checkValue("timeStamp")
                req.packageValue = "Sign=WXPay"
                req.sign = args.checkValue("sign")
                wxApi.sendReq(req)
            } catch (e: Throwable) {
                setResult(false, e.message ?: "调起支付失败")
            }
        }
    }

    fun wxRes(res: BaseResp) {
        // Auth responses are matched by state, which wxAuth sets to the map key; other responses
        // are matched by transaction.
        val id = if (res is SendAuth.Resp) res.state else res.transaction
        // Removing before invoking runs each callback at most once; an unknown key does nothing.
        wxCallback.remove(id)?.invoke(res)
    }

    fun wxAuth(cb: (SendAuth.Resp?) -> Unit) {
        try {
            if (wxApi.isWXAppInstalled){
            // The current time in milliseconds becomes both the map key and the request state.
            val id = System.currentTimeMillis().toString()
            // Any other response type gives the callback null.
            wxCallback[id] = { cb(it as? SendAuth.Resp) }
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                state = id
            }
            wxApi.sendReq(req)
            }else cb(null)
        }catch (e: Exception){
            // A missing WeChat app and any exception both give the callback null without sending a
            // request.
            cb(null)
        }
    }

    fun handleIntent(intent: Intent, handle: IWXAPIEventHandler) {
        wxApi.handleIntent(intent, handle)
    }

    fun setResult(success: Boolean, result: String) {
        // Does nothing when no payment is pending; clearing the id means a repeated call sends
        // nothing.
        callbackId?.run { WebHelper.webHelpers.forEach { it.jsBridge?.callJsResponseHandler(this, success, result) } }
        callbackId = null
    }

    private fun JSONObject.checkValue(key: String): String {
        // optString gives an empty string for a missing key, so a missing or empty value throws.
        // play catches this and passes the message to setResult.
        return optString(key)?.takeIf { it.isNotEmpty() } ?: throw NullPointerException("请求参数错误:$key 不能为空")
    }

}
