/*
 * Shares text and images through Utils.share. When paths is given, network paths are first
 * downloaded on the IO dispatcher behind a loading dialog. A false return or any exception shows a
 * message instead of failing.
 */
package com.evmedex.im.view.web

import com.evmedex.im.helper.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareAction(private val paths:List<String>?,private val manager: NewJsBridgePluginManager,private val txt:String) {
    suspend operator fun invoke() {
        val imgFiles = arrayListOf<String>()
        paths?.apply {
            manager.owner.showLoadingDialog()
            imgFiles.addAll(withContext(Dispatchers.IO){ShareDownloadPaths(this@apply)()})
            manager.owner.dismissLoadingDialog()
        }

        try {
            val shareOk = Utils.share(imgFiles, txt)
            // Throwing routes a false return into the same catch as real errors, so its text is
            // the message shown.
            if (!shareOk) throw NullPointerException("调用系统分享功能失败")
        } catch (e: Throwable) {
            e.printStackTrace()
            com.fenlenor.util.Utils.showMsg(e.message ?: "调用系统分享功能失败")
        }
    }
}
