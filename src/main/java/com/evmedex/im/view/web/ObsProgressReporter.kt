/*
 * Makes a suspend progress callback that, only for synchronous uploads, shows progress on the
 * weakly held WebHelper and a completion message once progress equals total.
 */
package com.evmedex.im.view.web

import com.fenlenor.util.Utils
import com.evmedex.im.view.dialog.Params
import com.evmedex.im.view.dialog.TYPE

import java.lang.ref.WeakReference

fun obsProgressReporter(
    isSync: Boolean, reference: WeakReference<WebHelper>
): suspend (Long, Long) -> Unit {
    return lable@{ p, t ->
        if (!isSync) {
            return@lable
        }
        reference.get()?.apply {
            // A total of 1 picks the loading style instead of a counted display.
            showProgress(
                Params(
                    p.toInt(), t.toInt(), type = if (t == 1L) TYPE.TYPE_LOADING else TYPE.TYPE_COUNT
                )
            )
        }
        if (p == t) {
            Utils.showMsg("文件上传完成")
        }
        Unit
    }
}
