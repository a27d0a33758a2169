package com.evmedex.im

import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import logging._LogPrinter

class WXPayEntryActivity : AppCompatActivity(),IWXAPIEventHandler {

    override fun onReq(resp: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        // Only responses of type 5 are logged; null and every other type are ignored.
        if(resp?.type == 5) {
            _LogPrinter.log("onResp: ${resp.errCode} ${resp.errStr}")
        }
    }
}
