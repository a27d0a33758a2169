/*
 * Downloads a PDF from a network URL into the download cache on the IO dispatcher, reusing a
 * cached copy when present, then opens it with a system viewer on the main thread. The optional
 * callback is told true before the fetch and false after it.
 */
package com.evmedex.im.helper

import com.fenlenor.extensions.isNetwork
import com.fenlenor.extensions.toHex
import com.fenlenor.extensions.toUri
import com.fenlenor.util.CacheFileUtils
import com.fenlenor.util.Security
import com.fenlenor.util.Utils.showMsgWithUiThread
import com.fenlenor.utils.FileUtils
import com.evmedex.im.helper.Utils.openFileBySystem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OpenPdfHelper {

    suspend fun open(url: String, uiCallback: (suspend (isLoading: Boolean) -> Unit)?): Unit = withContext(Dispatchers.IO) {
        // 获取 pdf 文件
        if (url.length > 0 && url.isNetwork) {
            // 下载/获取pdf文件
            uiCallback?.invoke(true)
            val path = downloadPdf(url)
            uiCallback?.invoke(false)
            // A null path ends here without opening anything; a thrown download error was already
            // reported in downloadPdf.
            if (path.isNullOrEmpty()) {
                Unit
            } else {
                withContext(Dispatchers.Main) { openPdf(path) } // 回到主线程
            }
        } else {
            // 文件错误
            showMsgWithUiThread("PDF文件下载地址异常")
        }
    }

    private suspend fun downloadPdf(url: String): String? {
        // Naming the file by the hex MD5 of the URL maps each URL to one cached file, so it can be
        // reused.
        val name = Security.MD5.encrypt(url.toByteArray()).toHex() + ".pdf"
        val file = CacheFileUtils.getDownloadFile(name)
        if (FileUtils.isFileExists(file)) return file.absolutePath
        return try {
            DownloadHelper.downloadFile(url, name)?.file?.absolutePath
        } catch (e: Throwable) {
            e.printStackTrace()
            showMsgWithUiThread("PDF 文件获取失败")
            null
        }
    }

    private fun openPdf(pdfFilePath: String) {
        openFileBySystem(File(pdfFilePath).toUri(), "application/pdf", "PDF 文件打开失败，请安装 PDF 阅读器后重试")
    }
}
