/*
 * Wraps the WeWork SDK. A lazily created API object, registered with SCHEMA, serves one suspending
 * login function and several share functions. login sends an auth request and turns the SDK
 * callback into WWLoginRes.Cancel, Success carrying a code, or Fail. Each share function builds an
 * SDK media object and hands it to a shared sendMessage. sendMessage adds the app's identity
 * fields and reports the SDK's errCode to the caller's callback as a Boolean.
 */
package com.evmedex.im.helper

import com.fenlenor.util.ContextHolder
import com.tencent.wework.api.IWWAPIEventHandler
import com.tencent.wework.api.WWAPIFactory
import com.tencent.wework.api.model.BaseMessage
import com.tencent.wework.api.model.WWAuthMessage
import com.tencent.wework.api.model.WWMediaFile
import com.tencent.wework.api.model.WWMediaImage
import com.tencent.wework.api.model.WWMediaLink
import com.tencent.wework.api.model.WWMediaMessage
import com.tencent.wework.api.model.WWMediaMiniProgram
import com.tencent.wework.api.model.WWMediaText
import com.tencent.wework.api.model.WWSimpleRespMessage
import com.evmedex.im.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object QxHelper {
    private const val APPID = "YOUR_WEWORK_APP_ID"

    //自建应用的agentid
    private const val AGENTID = "YOUR_WEWORK_AGENT_ID"

    // 企业微信回调 URL 的包名部分
    private const val SCHEMA = "YOUR_WEWORK_SCHEMA"


    /**
     * Created on first use from the context in ContextHolder, with registerApp run once here. Both
     * login and every share function go through this object.
     */
    private val wwapi by lazy {
        WWAPIFactory.createWWAPI(ContextHolder.get()).apply {
            registerApp(SCHEMA) // 向企业微信注册
        }
    }

    /**
     * Suspends until the SDK handler, or the catch block, resumes the continuation with one
     * result.
     */
    suspend fun login(): WWLoginRes = suspendCoroutine {
        try {
            val req = WWAuthMessage.Req().apply {
                sch = SCHEMA // 企业微信回调 URL（必填）

                appId = APPID // 待验证的 APPID

                agentId = AGENTID // 待验证的 AGENTID
            }
            // 发送整合登录请求
            wwapi.sendMessage(req, object : IWWAPIEventHandler {
                override fun handleResp(resp: BaseMessage?) {
                    if (resp is WWAuthMessage.Resp) {
                        // errCode 1 maps to Cancel, and errCode 0 maps to Success only when a code
                        // is present. Any other value maps to Fail.
                        when {
                            resp.errCode == 1 -> {
                                it.resume(WWLoginRes.Cancel)
                            }

                            resp.errCode == 0 -> {
                                // A null or blank code with errCode 0 is treated as Fail.
                                val code = resp.code.takeIf { code -> code.isNullOrBlank().not() }
                                if (code != null) {
                                    it.resume(WWLoginRes.Success(code))
                                } else {
                                    it.resume(WWLoginRes.Fail)
                                }
                            }


                            else -> {
                                it.resume(WWLoginRes.Fail)
                            }
                        }
                    } else {
                        // A response that is not a WWAuthMessage.Resp also resumes with Fail.
                        it.resume(WWLoginRes.Fail)
                    }


                }
            })


        } catch (e: Throwable) {
            // An exception thrown while building or sending the request is not propagated; the
            // caller gets Fail.
            e.printStackTrace()
            it.resume(WWLoginRes.Fail)

        }


    }


    /**
     * Sets the package name, the app name from R.string.app_name, APPID and AGENTID on each
     * outgoing object, so the share functions set only the content.
     */
    private fun <T : WWMediaMessage.WWMediaObject> sendMessage(msg: T, callback: (Boolean) -> Unit) {
        ContextHolder.get().apply {
            msg.appPkg = packageName
            msg.appName = getString(R.string.app_name)
            msg.appId = APPID
            msg.agentId = AGENTID

            wwapi.sendMessage(msg, IWWAPIEventHandler {
                // The callback runs only for WWSimpleRespMessage responses; errCode 0 gives true
                // and any other code gives false. For other response types it is not invoked.
                if (it is WWSimpleRespMessage) {
                    if (it.errCode == 0) {
                        callback(true)
                    } else {
                        callback(false)
                    }
                }
            })
        }


    }

    fun shareText(text: String, callback: (Boolean) -> Unit) {
        sendMessage(WWMediaText(text), callback)
    }

    fun shareImage(path: String, fileName: String, callback: (Boolean) -> Unit) {
        val wwImageObj = WWMediaImage().apply {
            this.fileName = fileName
            this.filePath = path

        }
        sendMessage(wwImageObj, callback)
    }

    fun shareFile(path: String, fileName: String, callback: (Boolean) -> Unit) {
        val wwFileObj = WWMediaFile().apply {
            this.fileName = fileName
            this.filePath = path
        }
        sendMessage(wwFileObj, callback)
    }

    /**
     * The video is wrapped in a WWMediaFile exactly as in shareFile, so it is sent as a file
     * object.
     */
    fun shareVideo(path: String, fileName: String, callback: (Boolean) -> Unit) {
        val wwFileObj = WWMediaFile().apply {
            this.fileName = fileName
            this.filePath = path
        }
        sendMessage(wwFileObj, callback)
    }

    fun shareWebPage(
        thumbUrl: String,
        webpageUrl: String,
        title: String,
        desc: String,
        callback: (Boolean) -> Unit
    ) {
        // The thumbnail and page URLs are passed through as given, with no checks.
        val wwWebPageObj = WWMediaLink().apply {
            this.thumbUrl = thumbUrl
            this.webpageUrl = webpageUrl
            this.title = title
            this.description = desc
        }
        sendMessage(wwWebPageObj, callback)
    }

    fun shareMiniProgram(
        hdImageData: ByteArray,
        username: String,
        path: String,
        title: String,
        desc: String,
        callback: (Boolean) -> Unit
    ) {
        val wwMiniProgramObj = WWMediaMiniProgram().apply {
            // Appends "@app" to the given name, so "abc" is sent as "abc@app". The schema is also
            // set to SCHEMA, matching the one registered with the SDK.
            this.username = "$username@app"
            this.description = desc
            this.path = path
            this.hdImageData = hdImageData
            this.title = title
            this.schema = SCHEMA
        }
        sendMessage(wwMiniProgramObj, callback)
    }

}
