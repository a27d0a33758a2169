/*
 * Checks the memory cache on the request pool and chooses the next task. A cached result drawable
 * goes straight to TargetTask as RESULT, and a cached source drawable goes to TransformationTask.
 * Missing both, the task hands off to LoadDrawableTask for disk or request loading.
 */
package com.fenlenor.image.loader

internal class LoadMemoryCacheDrawableTask(params: ImageLoaderParams) : Task<Unit>(params) {

    override fun getTaskName(): String =
        ""

    override fun isAllowExecute(): Boolean {
        if (!super.isAllowExecute()) return false
        // 视图要加载的和当前显示的去重
        val currentDrawable = params.target.getCurrentDrawable()
        // Unlike LoadDrawableTask, this also runs when the target already shows a RESULT for this
        // key. A different key still blocks it.
        return currentDrawable == null || currentDrawable.cacheKey.isEmpty() ||
                currentDrawable.cacheKey == params.targetCacheKey
    }

    override fun execute() {
        ImageLoader.configuration.requestThreadPool.execute(this)
    }

    override fun doWork() {
        if (params.canMemoryCacheResult) {
            val resultDrawable =
                ImageLoader.configuration.memoryCache.get(params.targetCacheKey)
            if (resultDrawable != null) {
                TargetTask(
                    params,
                    DrawableType.RESULT
                ).setArgument(resultDrawable).execute()
                return
            }
        }
        // A source hit still has to pass through TransformationTask rather than going straight to
        // the target.
        if (params.canMemoryCacheSource) {
            val sourceDrawable =
                ImageLoader.configuration.memoryCache.get(params.sourceCacheKey)
            if (sourceDrawable != null) {
                TransformationTask(params).setArgument(sourceDrawable).execute()
                return
            }
        }
        // Misses in both memory caches, or disabled memory caching, end here.
        LoadDrawableTask(params).execute()
    }
}
