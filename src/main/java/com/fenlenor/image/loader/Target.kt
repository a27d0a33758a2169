package com.fenlenor.image.loader

/**
 * Where a loaded drawable goes.
 */
interface Target {

    /**
     * The drawable the target shows now, when it came from the loader.
     */
    fun getCurrentDrawable(): ImageLoaderDrawableWrapper? = null

    fun onReady(drawable: ImageLoaderDrawableWrapper)

    fun onCancelled() {}
}
