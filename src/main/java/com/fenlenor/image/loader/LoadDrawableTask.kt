/*
 * Gets image bytes on the request pool and hands them to a decoding task. Resource sources reuse a
 * transformed result from the disk cache if present, and otherwise go to DrawableResDecoderTask
 * with the parsed resource id. Other sources try the cached result under targetCacheKey first.
 * They then try cached source bytes under sourceCacheKey, and finally the request chosen by
 * sourceType, writing fresh bytes back to disk. DrawableDecodeTask receives a flag that is true
 * only when the bytes did not come from the result cache.
 */
package com.fenlenor.image.loader

internal class LoadDrawableTask(params: ImageLoaderParams) : Task<Unit>(params) {

    override fun getTaskName(): String =
        "LoadDrawableTask_${params.source}"

    override fun isAllowExecute(): Boolean {
        if (!super.isAllowExecute()) return false
        // 视图要加载的和当前显示的去重
        val currentDrawable = params.target.getCurrentDrawable()
        // Runs when the target shows nothing, shows an unkeyed drawable, or shows a non-RESULT
        // drawable (such as a placeholder) for this same key. A target already showing the final
        // result for this key is skipped, and so is one showing a different key.
        return currentDrawable == null || currentDrawable.cacheKey.isEmpty() ||
                (currentDrawable.cacheKey == params.targetCacheKey &&
                        currentDrawable.type != DrawableType.RESULT)
    }

    override fun execute() {
        ImageLoader.configuration.requestThreadPool.execute(this)
    }

    override fun doWork() {
        // 资源文件无需缓存
        if (params.sourceType == SourceType.RES) {
            // Even resource images may have a transformed result on disk, which is decoded with
            // isFromSource false.
            if (params.canDiskCacheResult) {
                val resultByteArray =
                    ImageLoader.configuration.diskCache.get(params.targetCacheKey)
                if (resultByteArray != null && resultByteArray.isNotEmpty()) {
                    DrawableDecodeTask(params, false).setArgument(resultByteArray).execute()
                    return
                }
            }
            // res is parsed as the integer resource id, so a non-numeric value throws
            // NumberFormatException here.
            DrawableResDecoderTask(params).setArgument(params.res.toInt()).execute()
            return
        }
        // Invoked only on a result-cache miss: the source disk cache comes first and the request
        // second. An empty cached array counts as a miss.
        val loadSourceBytes = loadSourceBytes@{
            val sourceByteArray = if (params.canDiskCacheSource) {
                ImageLoader.configuration.diskCache.get(params.sourceCacheKey)
            } else null
            if (sourceByteArray != null && sourceByteArray.isNotEmpty()) return@loadSourceBytes sourceByteArray

            val data = ImageLoader.configuration.useRequest(params.sourceType) { request ->
                request.load(params.res)
            }
            // Storing under sourceCacheKey lets a later load of the same source with another
            // targetCacheKey skip the request.
            if (params.canDiskCacheSource) {
                ImageLoader.configuration.diskCache.put(params.sourceCacheKey, data)
            }
            data
        }
        // 这里单独读取图片变换结果可以一定程度的避免从源数据读取再进行图片变换操作
        var isFromSource = false
        // Uses the same emptiness rule as the source cache: an empty result array falls through to
        // loading the source.
        val resultByteArray = if (params.canDiskCacheResult) {
            ImageLoader.configuration.diskCache.get(params.targetCacheKey)
        } else null
        val dataByteArray: ByteArray
        if (resultByteArray != null && resultByteArray.isNotEmpty()) {
            dataByteArray = resultByteArray
        } else {
            dataByteArray = loadSourceBytes()
            isFromSource = true
        }
        // A request can return zero bytes. require then throws IllegalArgumentException before any
        // decode task is created.
        require(dataByteArray.isNotEmpty()) {
            "无法获取图片数据"
        }
        DrawableDecodeTask(params, isFromSource).setArgument(dataByteArray).execute()
    }
}
