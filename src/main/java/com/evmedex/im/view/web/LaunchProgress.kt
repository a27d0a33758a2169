/*
 * Posts a progress update for the referenced WebHelper on the main dispatcher and skips it once
 * the helper has been collected.
 */
package com.evmedex.im.view.web

import com.evmedex.im.view.dialog.Params
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun launchProgress(scope: CoroutineScope, fg: WeakReference<WebHelper>, count: Long, total: Long) {
    scope.launch(Dispatchers.Main) {
        // Both Long counts are narrowed with toInt before building Params.
        fg.get()?.showProgress(Params(count.toInt(), total.toInt()))
    }
}
