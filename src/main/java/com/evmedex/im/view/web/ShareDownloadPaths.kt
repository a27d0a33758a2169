/*
 * Turns paths into local file paths. Network paths are downloaded and replaced by the saved file's
 * absolute path, while other paths are kept unchanged.
 */
package com.evmedex.im.view.web

import com.fenlenor.android.helper.isNetwork
import com.evmedex.im.helper.DownloadHelper

class ShareDownloadPaths(private val paths:List<String>) {

    suspend operator fun invoke() : List<String>{
        val result = arrayListOf<String>();
        paths.forEach { p ->
            if(p.isNetwork()) DownloadHelper.downloadFile(p)?.run {
                file?.absolutePath?.let { path -> result.add(path) };
            } else result.add(p);
        }
        return result;
    }
}
