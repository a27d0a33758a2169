/*
 * Dismisses progress on the WebHelper if the weak reference still holds it.
 */
package com.evmedex.im.view.web

import java.lang.ref.WeakReference

private fun dismissProgressAfterRun(fg: WeakReference<WebHelper>) {
    fg.get()?.dismissProgress()
}
