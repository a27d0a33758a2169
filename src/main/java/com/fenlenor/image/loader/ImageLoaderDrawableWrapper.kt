package com.fenlenor.image.loader

import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper

/**
 * A loaded drawable with the cache key it was loaded for and what it is (placeholder, error or result).
 */
class ImageLoaderDrawableWrapper(
    val cacheKey: String,
    drawable: Drawable?,
    val type: DrawableType
) : DrawableWrapper(drawable)
