/*
 * Hides the referenced WebHelper's progress, or does nothing once the helper has been collected.
 */
package com.evmedex.im.view.web

import java.lang.ref.WeakReference

private fun dismissProgressAfterAll(fg: WeakReference<WebHelper>) {
    fg.get()?.dismissProgress()
}
