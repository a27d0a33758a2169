/*
 * Shows a loaded image as a view's background, and reports the current background only when it is
 * an ImageLoaderDrawableWrapper, else null.
 */
package com.fenlenor.image.loader

import android.os.Build
import android.view.View

import com.fenlenor.util.PhoneUtil

open class BackgroundTarget(view: View) : ViewTarget<View>(view) {

    override fun getCurrentDrawable(view: View): ImageLoaderDrawableWrapper? {
        return view.background as? ImageLoaderDrawableWrapper
    }

    @Suppress("DEPRECATION")
    override fun onReady(view: View, drawable: ImageLoaderDrawableWrapper) {
        // The background setter exists only from API 16; older devices use the deprecated setter,
        // which is why the method suppresses deprecation warnings.
        if (PhoneUtil.phoneSDK >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = drawable
        } else {
            view.setBackgroundDrawable(drawable)
        }
    }
}
