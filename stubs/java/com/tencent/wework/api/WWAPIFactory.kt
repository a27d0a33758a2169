// Stand-in for the WeCom SDK (com.tencent.wework.api, not served) and the WeCom app it talks to, which can't run
// here: a sign-in request is answered on the main thread as WeCom would answer it, with a new one-time code, or
// with the cancel or failure that a test sets (authAnswer). Other messages (shares) are answered as sent.
// Only the members the app calls.
package com.tencent.wework.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.wework.api.model.BaseMessage
import com.tencent.wework.api.model.WWAuthMessage
import com.tencent.wework.api.model.WWSimpleRespMessage
import java.util.UUID

interface IWWAPI {
    fun registerApp(schema: String): Boolean

    fun sendMessage(message: BaseMessage, handler: IWWAPIEventHandler): Boolean
}

fun interface IWWAPIEventHandler {
    fun handleResp(resp: BaseMessage?)
}

object WWAPIFactory {
    /** How the stand-in WeCom app answers a sign-in: WWAuthMessage.ERR_OK, ERR_CANCEL or ERR_FAIL. */
    @JvmStatic
    var authAnswer = WWAuthMessage.ERR_OK

    @JvmStatic
    fun createWWAPI(context: Context): IWWAPI = object : IWWAPI {
        override fun registerApp(schema: String) = true

        override fun sendMessage(message: BaseMessage, handler: IWWAPIEventHandler): Boolean {
            val resp = if (message is WWAuthMessage.Req) {
                WWAuthMessage.Resp().apply {
                    errCode = authAnswer
                    if (errCode == WWAuthMessage.ERR_OK) code = UUID.randomUUID().toString().replace("-", "")
                }
            } else {
                WWSimpleRespMessage()
            }
            Handler(Looper.getMainLooper()).post { handler.handleResp(resp) }
            return true
        }
    }
}
