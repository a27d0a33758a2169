/*
 * Makes a suspend callback showing upload progress on the weakly held WebHelper, skipping it once
 * collected.
 */
package com.evmedex.im.view.web

import com.evmedex.im.view.dialog.Params

import java.lang.ref.WeakReference

fun gpsProgressReporter(reference: WeakReference<WebHelper>): suspend (Long, Long) -> Unit = { p, t ->
    reference.get()?.apply {
        showProgress(Params(p.toInt(), t.toInt(), title = "上传中..."))
    }
    Unit
}
