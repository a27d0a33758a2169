/*
 * Runs the transformation step of a load. It either reuses a memory-cached result or applies every
 * transformation from the params in order. It then hands the outcome to a TargetTask as the RESULT
 * drawable, and finally stores it in the memory and disk caches when the params allow.
 */
package com.fenlenor.image.loader

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import java.io.ByteArrayOutputStream

internal class TransformationTask(params: ImageLoaderParams) : Task<Drawable>(params) {
    override fun execute() {
        run()
    }

    override fun getTaskName() = "TransformationTask_${params.targetCacheKey}"

    override fun doWork(srcDrawable: Drawable) {
        var dstDrawable: Drawable? = null
        if(params.canMemoryCacheResult) {
            dstDrawable = ImageLoader.configuration.memoryCache.get(params.targetCacheKey)
        }
        if(dstDrawable == null) {
            var targetDrawable = srcDrawable
            // Each bitmap that is replaced by a different one is recycled at once, including the
            // bitmap of srcDrawable after the first change. A transformation that returns its
            // input, or the same bitmap, keeps that bitmap alive.
            for (transformation in params.getTransformation()) {
                val newDrawable = transformation.transform(targetDrawable)
                if(targetDrawable != newDrawable &&
                    targetDrawable is BitmapDrawable) {
                    if(newDrawable is BitmapDrawable) {
                        if(newDrawable.bitmap != targetDrawable.bitmap) {
                            targetDrawable.bitmap.recycle()
                        }
                    } else {
                        targetDrawable.bitmap.recycle()
                    }
                }
                targetDrawable = newDrawable
            }
            dstDrawable = targetDrawable
        }

        if(dstDrawable is BitmapDrawable) {
            // Bounds are set to the bitmap's own pixel size before the drawable is delivered.
            dstDrawable.setBounds(0, 0, dstDrawable.bitmap.width, dstDrawable.bitmap.height)
        }

        // The target receives the result before it is written to either cache. A memory-cache hit
        // is also put back under the same key.
        TargetTask(params, DrawableType.RESULT).setArgument(dstDrawable).execute()

        if(params.canMemoryCacheResult) {
            ImageLoader.configuration.memoryCache.put(params.targetCacheKey, dstDrawable)
        }
        if (params.canDiskCacheResult && dstDrawable is BitmapDrawable) {
            val byteArray = ByteArrayOutputStream().use {
                // PNG is lossless, so the quality value 80 has no effect. Only BitmapDrawable
                // results ever reach the disk cache.
                dstDrawable.bitmap.compress(Bitmap.CompressFormat.PNG, 80, it)
                it.flush()
                it.toByteArray()
            }
            ImageLoader.configuration.diskCache.put(params.targetCacheKey, byteArray)
        }
    }
}
