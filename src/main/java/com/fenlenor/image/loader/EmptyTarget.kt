/*
 * Target that ignores every drawable passed to onReady.
 */
package com.fenlenor.image.loader

object EmptyTarget:Target {
    override fun onReady(drawable: ImageLoaderDrawableWrapper) {}
}
