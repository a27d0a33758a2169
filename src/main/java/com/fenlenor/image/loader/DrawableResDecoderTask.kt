/*
 * Decodes a drawable from a resource id on the decode thread pool, always in the source role. It
 * reuses the memory cache under the source key when allowed, and hands the drawable to
 * TransformationTask.
 */
package com.fenlenor.image.loader

/**
 * 根据 resId 创建图片Drawable
 */
internal class DrawableResDecoderTask(params: ImageLoaderParams) : Task<Int>(params) {
    override fun execute() {
        ImageLoader.configuration.drawableDecodeThreadPool.execute(this)
    }

    override fun getTaskName(): String =
        "DrawableResDecoderTask_${params.sourceCacheKey}"

    /**
     * Same rule as the byte decoder: it proceeds for an empty target, a keyless drawable, or a
     * same-key placeholder or error image, and stops for anything else.
     */
    override fun isAllowExecute(): Boolean {
        if (super.isAllowExecute()) {
            val currentDrawable = params.target.getCurrentDrawable()
            if (currentDrawable == null ||
                currentDrawable.cacheKey.isEmpty() ||
                currentDrawable.cacheKey == params.targetCacheKey &&
                currentDrawable.type != DrawableType.RESULT
            ) return true
        }
        return false
    }

    override fun doWork(resId: Int) {
        var drawable = if (params.canMemoryCacheSource)
            ImageLoader.configuration.memoryCache[params.sourceCacheKey]
        else null
        if (drawable == null)
            drawable = ResDrawableDecoder.decode(
                resId,
                params.width,
                params.height,
                params.bitmapConfig
            )

        // A cache hit is stored again under the same key, and no lock is taken here, unlike the
        // byte decoder.
        if (params.canMemoryCacheSource) {
            ImageLoader.configuration.memoryCache.put(params.sourceCacheKey, drawable)
        }

        TransformationTask(params).setArgument(drawable).execute()
    }
}
