/*
 * Hides the referenced WebHelper's progress; a collected helper makes this a no-op.
 */
package com.evmedex.im.view.web

import java.lang.ref.WeakReference

private fun dismissProgressAfterError(fg: WeakReference<WebHelper>) {
    fg.get()?.dismissProgress()
}
