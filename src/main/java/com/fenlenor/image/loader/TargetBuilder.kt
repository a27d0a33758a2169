/*
 * Collects optional callbacks and wraps them in a Target through build(). The built object reads
 * the builder's fields on each call, so a callback set after build() still applies to that target.
 */
package com.fenlenor.image.loader

class TargetBuilder {
    private var getCurrentDrawableBody: (() -> ImageLoaderDrawableWrapper?)? = null
    private var onReadyBody: ((ImageLoaderDrawableWrapper) -> Unit)? = null
    private var onCancelledBody: (() -> Unit)? = null

    fun getCurrentDrawable(body: () -> ImageLoaderDrawableWrapper?) {
        this.getCurrentDrawableBody = body
    }

    fun onReady(body: (ImageLoaderDrawableWrapper) -> Unit) {
        this.onReadyBody = body
    }

    fun onCancelled(body: () -> Unit) {
        this.onCancelledBody = body
    }

    fun build(): Target {
        return object : Target {
            override fun getCurrentDrawable(): ImageLoaderDrawableWrapper? {
                // Falls back to the interface default both when no callback is set and when the
                // callback returns null.
                return getCurrentDrawableBody?.invoke() ?: super.getCurrentDrawable()
            }

            override fun onReady(drawable: ImageLoaderDrawableWrapper) {
                onReadyBody?.invoke(drawable)
            }

            override fun onCancelled() {
                // invoke() yields Unit, never null, so the default runs only when no callback was
                // registered.
                onCancelledBody?.invoke() ?: super.onCancelled()
            }
        }
    }
}
