/*
 * Delivers one drawable of a given kind to the request's target on the main thread. execute()
 * posts to the main handler, Task.run asks isAllowExecute() whether the target's current drawable
 * may be replaced, and doWork() tags the drawable with the request's cache key before handing it
 * over. A placeholder delivery then starts the next load step, while other kinds finish the
 * request.
 */
package com.fenlenor.image.loader

import android.graphics.drawable.Drawable

internal class TargetTask(params: ImageLoaderParams, private val drawableType: DrawableType) :
    Task<Drawable>(params) {
    private var isFromPlaceholder = false

    fun fromPlaceholder(): TargetTask {
        isFromPlaceholder = true
        return this
    }

    override fun getTaskName(): String {
        // 返回空名称，不经过 TaskManager 管理
        return ""
    }

    override fun execute() {
        ImageLoader.configuration.mainHandler.post(this)
    }

    override fun isAllowExecute(): Boolean {
        if (super.isAllowExecute()) {
            val currentDrawable = params.target.getCurrentDrawable()
            // A target with no drawable, or one without a cache key, always accepts.
            return if (currentDrawable == null || currentDrawable.cacheKey.isEmpty()) {
                true
            } else {
                when (drawableType) {
                    DrawableType.PLACEHOLDER -> {
                        currentDrawable.cacheKey != params.targetCacheKey
                    }
                    DrawableType.ERROR -> {
                        !(currentDrawable.cacheKey == params.targetCacheKey && currentDrawable.type != DrawableType.PLACEHOLDER)
                    }
                    DrawableType.RESULT -> {
                        // A result replaces a placeholder or error of the same key. A drawable
                        // under another key blocks it unless fromPlaceholder() flagged this task.
                        isFromPlaceholder || ((currentDrawable.cacheKey == params.targetCacheKey) && (currentDrawable.type != DrawableType.RESULT))
                    }
                    else -> {
                        false
                    }
                }
            }
        }

        return false
    }

    override fun doWork(args: Drawable) {
        // Reuses the wrapper only when its kind and key already match; otherwise it rewraps the
        // inner drawable.
        val drawable =
            if (args is ImageLoaderDrawableWrapper) (if (args.type == drawableType && args.cacheKey == params.targetCacheKey) args else ImageLoaderDrawableWrapper(
                params.targetCacheKey, args.drawable, drawableType
            )) else ImageLoaderDrawableWrapper(
                params.targetCacheKey, args, drawableType
            )
        params.target.onReady(drawable)

        if (drawableType == DrawableType.PLACEHOLDER) {
            // 只有发起占位图才需要继续发起资源绑定
            if (params.res.isEmpty()) {
                // With no resource to load, this starts the same task Task.run starts after an
                // exception.
                LoadPlaceholderOrErrorDrawableTask(params, false).execute()
            } else {
                LoadMemoryCacheDrawableTask(params).execute()
            }
        } else {
            params.finish()
        }
    }
}
