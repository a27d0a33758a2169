/*
 * Shows a loaded image in an ImageView and reads back its drawable, returning null unless it is an
 * ImageLoaderDrawableWrapper.
 */
package com.fenlenor.image.loader

import android.widget.ImageView

open class ImageTarget(imageView: ImageView) : ViewTarget<ImageView>(imageView) {
    override fun getCurrentDrawable(view: ImageView): ImageLoaderDrawableWrapper? {
        return view.drawable as? ImageLoaderDrawableWrapper
    }

    override fun onReady(view: ImageView, drawable: ImageLoaderDrawableWrapper) {
        view.setImageDrawable(drawable)
    }
}
