/*
 * Receives WeChat SDK callbacks: on creation and on relaunch it passes its intent to
 * WxHelper.handleIntent, with itself as the event handler. Responses are forwarded to
 * WxHelper.wxRes and then the activity finishes, while requests are only printed.
 */
package com.evmedex.im.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.fenlenor.log.Logger
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.evmedex.im.helper.WxHelper

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.d("onCreate")

        WxHelper.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        Logger.d("onNewIntent")

        // setIntent makes later getIntent calls return the newest intent rather than the one that
        // first launched the activity.
        setIntent(intent)
        WxHelper.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        System.out.println("onReq：$req")

    }

    override fun onResp(res: BaseResp) {
        System.out.println("onResp：$res")

        WxHelper.wxRes(res)

        finish()
    }

}
