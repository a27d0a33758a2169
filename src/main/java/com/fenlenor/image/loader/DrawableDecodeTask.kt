/*
 * Turns loaded bytes into a Drawable on the decode thread pool, in one of two roles. A source
 * decode caches the drawable under the source key and hands it to TransformationTask. A result
 * decode caches it under the target key and hands it to TargetTask as a RESULT. Either way the
 * memory cache is consulted first, so a hit skips decoding.
 */
package com.fenlenor.image.loader

import com.fenlenor.util.FileType

/**
 * [DrawableDecodeTask]
 *
 * 创建图片 Drawable
 */
internal class DrawableDecodeTask(params: ImageLoaderParams, private val isSource: Boolean) :
    Task<ByteArray>(params) {
    override fun execute() {
        ImageLoader.configuration.drawableDecodeThreadPool.execute(this)
    }

    override fun getTaskName(): String =
        "DrawableDecodeTask_" + if (isSource) params.sourceCacheKey else params.targetCacheKey

    /**
     * Runs only if the base check passes and the target is not already showing the final image for
     * this request. It proceeds when the target is empty or its drawable has no key. It also
     * proceeds when the key matches but the drawable is a placeholder or error image; a drawable
     * under a different non-empty key blocks it.
     */
    override fun isAllowExecute(): Boolean {
        if (super.isAllowExecute()) {
            val currentDrawable = params.target.getCurrentDrawable()
            if (currentDrawable == null ||
                currentDrawable.cacheKey.isEmpty() ||
                currentDrawable.cacheKey == params.targetCacheKey &&
                currentDrawable.type != DrawableType.RESULT
            ) {
                return true
            }
        }
        return false
    }

    override fun doWork(bytes: ByteArray) {
        val imageType = ImageType(FileType.getFileType(bytes))
        // Locks on the source key object, so tasks holding the same key instance check, decode and
        // fill the cache one at a time.
        synchronized(params.sourceCacheKey) {
            var drawable = if (isSource && params.canMemoryCacheSource) {
                ImageLoader.configuration.memoryCache[params.sourceCacheKey]
            } else if (!isSource && params.canMemoryCacheResult) {
                ImageLoader.configuration.memoryCache[params.targetCacheKey]
            } else {
                null
            }
            // Decoding happens only on a cache miss or when caching is disabled for this role; the
            // file type detected from the bytes selects the decoder.
            if (drawable == null) drawable = ImageLoader.configuration.useDrawableDecoder(imageType) { decoder ->
                decoder.decode(bytes, params.width, params.height, params.bitmapConfig)
            }
            if (isSource) {
                // A drawable found in the cache is put back as well, which refreshes the entry
                // under the same key.
                if (params.canMemoryCacheSource) {
                    ImageLoader.configuration.memoryCache.put(params.sourceCacheKey, drawable)
                }
                TransformationTask(params).setArgument(drawable)
                    .execute()
            } else {
                if (params.canMemoryCacheResult) {
                    ImageLoader.configuration.memoryCache.put(params.targetCacheKey, drawable)
                }
                TargetTask(
                    params,
                    DrawableType.RESULT
                ).setArgument(drawable).execute()
            }
        }
    }
}
