/*
 * Relays WeChat Open SDK callbacks: each created or re-delivered intent goes to
 * WxHelper.handleIntent with this activity as handler, and pay responses reach WxHelper.setResult
 * before the activity closes.
 */
package com.evmedex.im.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fenlenor.log.Logger
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.evmedex.im.helper.WxHelper
import com.tencent.mm.opensdk.constants.ConstantsAPI

class WXPayEntryActivity : AppCompatActivity(),IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WxHelper.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns this newest one.
        setIntent(intent)
        WxHelper.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        // Only pay responses go to the page, as the answer to WxHelper.play; null and every other
        // type are ignored.
        if(resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Logger.d("onResp: ${resp.errCode} ${resp.errStr}")
            // Success is true only for ERR_OK, and the code text is passed either way; for
            // example, errCode -2 gives false and "-2".
            WxHelper.setResult(resp.errCode == BaseResp.ErrCode.ERR_OK, resp.errCode.toString())
        }
        // Runs for every response, so one callback closes the activity.
        finish()
    }
}
