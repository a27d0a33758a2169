/*
 * Reads the file at args' "path" and returns its bytes through Security.Base64.encrypt; a
 * non-JSONObject args, a missing key or a read error yields (false, "").
 */
package com.evmedex.im.view.web

import com.fenlenor.util.Security
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.File

fun CoroutineScope.readFileContent(args: Any?, resHandler: (Boolean,String) -> Unit) {
    runCatching {
        val path=(args as JSONObject).getString("path")
        val file = File(path)
        val bs=file.readBytes()
        resHandler(true, Security.Base64.encrypt(bs))
    }.onFailure {
        resHandler(false, "")
    }
}
