/*
 * Puts either the placeholder or the error drawable on the target, chosen by isPlaceholder,
 * running on the decode pool. For a placeholder it first checks the memory cache for the final
 * result. On a hit it delivers that as RESULT, marked fromPlaceholder, instead of the placeholder.
 * Otherwise it calls the matching getter, sets bounds and hands the drawable to TargetTask typed
 * PLACEHOLDER or ERROR.
 */
package com.fenlenor.image.loader

import android.graphics.drawable.BitmapDrawable

class LoadPlaceholderOrErrorDrawableTask(
    params: ImageLoaderParams,
    private val isPlaceholder: Boolean
) : Task<Unit>(params) {

    override fun getTaskName(): String =
        ""

    override fun isAllowExecute(): Boolean {
        val currentDrawable = params.target.getCurrentDrawable()
        // A placeholder passes whatever the target shows. An error drawable applies only if the
        // target is empty, unkeyed, or still on this targetCacheKey, so a late failure does not
        // replace another key's image.
        return super.isAllowExecute() && (isPlaceholder ||
                currentDrawable == null || currentDrawable.cacheKey.isEmpty() ||
                currentDrawable.cacheKey == params.targetCacheKey)
    }

    override fun execute() {
        ImageLoader.configuration.drawableDecodeThreadPool.execute(this)
    }

    override fun doWork() {
        if (isPlaceholder && params.canMemoryCacheResult) {
            val resultDrawable =
                ImageLoader.configuration.memoryCache.get(params.targetCacheKey)
            if (resultDrawable != null) {
                TargetTask(
                    params,
                    DrawableType.RESULT
                ).fromPlaceholder().setArgument(resultDrawable).execute()
                return
            }
        }
        val drawable = (if (isPlaceholder) {
            params.placeholderDrawableGetter
        } else {
            params.errorDrawableGetter
        }).invoke()
        if (drawable is BitmapDrawable) {
            // Bitmap drawables take the bitmap's pixel size; for example, a 48×48 bitmap gets
            // bounds 0,0,48,48, whatever width and height were requested.
            drawable.setBounds(0, 0, drawable.bitmap.width, drawable.bitmap.height)
        } else {
            // 设置了大小的情况下进行拉伸
            if (params.width > 0 && params.height > 0) {
                // If either size is 0 or negative, the getter's own bounds are kept.
                drawable.setBounds(0, 0, params.width, params.height)
            }
        }
        TargetTask(
            params,
            if (isPlaceholder) DrawableType.PLACEHOLDER else DrawableType.ERROR
        ).setArgument(drawable).execute()
    }
}
