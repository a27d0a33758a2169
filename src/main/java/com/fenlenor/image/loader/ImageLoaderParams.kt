/*
 * Holds the settings for one image load and also acts as a lifecycle observer that marks the load
 * as cancelled when its owner is destroyed. Every delegated setting goes through FieldModify, so
 * writing one throws IllegalStateException after unmodifiable() has run. The keys source,
 * sourceCacheKey and targetCacheKey are lazy and keep their first computed value, so they should
 * be read only after the size, config and transformations are final. Cancellation is one atomic
 * flag, set by cancel() or by ON_DESTROY, and finish() detaches this object from the lifecycle.
 */
package com.fenlenor.image.loader

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.fenlenor.extensions.toHex
import com.fenlenor.util.Security

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ImageLoaderParams(
    private val lifecycle: Lifecycle?
) : LifecycleEventObserver {
    /**
     * FieldModify.setValue checks this flag; only unmodifiable() changes it, and nothing sets it
     * back to true.
     */
    private var modifiable = true
    private val mIsCancelled: AtomicBoolean = AtomicBoolean(false)

    /**
     * 加载源的优先级，
     */
    var priority by FieldModify(5)

    /**
     * 加载源依赖的类型，定义了需要从哪里加载图片
     */
    var sourceType by FieldModify(SourceType.UNKNOWN)

    /**
     * 加载源依赖的标识符，这是根据 [SourceType] 决定的
     */
    var res by FieldModify("")

    /**
     * 占位图
     */
    var placeholderDrawableGetter: () -> Drawable by FieldModify<() -> Drawable>(defaultPlaceholderOrErrorDrawableGetter)

    /**
     * 加载失败图片
     */
    var errorDrawableGetter: () -> Drawable by FieldModify<() -> Drawable>(defaultPlaceholderOrErrorDrawableGetter)

    /**
     * 加载图片的 Bitmap.Config 属性
     */
    var bitmapConfig: Bitmap.Config? by FieldModify<Bitmap.Config?>(ImageLoader.configuration.bitmapConfig)

    /**
     * 加载图片的宽
     */
    var width by FieldModify(-1)

    /**
     * 加载图片的高
     */
    var height by FieldModify(-1)

    /**
     * 加载源的内存缓存策略
     */
    var memoryCacheStrategy by FieldModify(ImageLoader.configuration.defaultMemoryCacheStrategy)

    /**
     * 加载源的磁盘缓存策略
     */
    var diskCacheStrategy by FieldModify(ImageLoader.configuration.defaultDiskCacheStrategy)

    /**
     * getTransformation returns this same list behind a read-only type, so transformations added
     * later show up through it.
     */
    private val mTransformation = mutableListOf<Transformation>()
    fun getTransformation(): List<Transformation> = mTransformation

    /**
     * 目标 View
     */
    var target: Target by FieldModify(EmptyTarget)

    /**
     * 原始的加载源
     */
    val source: String by lazy {
        "${sourceType}_$res"
    }

    /**
     * 原始加载源的缓存键值
     */
    val sourceCacheKey: String by lazy {
        // Hashes "<source>_<width>_<height>"; when no size is set, both default values of -1
        // appear, giving "<source>_-1_-1".
        Security.MD5.encrypt("${source}_$width" + "_$height").toHex()
    }

    /**
     * 目标加载源的缓存键值
     */
    val targetCacheKey: String by lazy {
        // Sorting the ids makes the key independent of the order transformations were added in.
        // joinToString puts no separator after the prefix: ids ["b", "a"] with ARGB_8888 give
        // "<sourceCacheKey>_ARGB_8888a_b", and a null config gives "_null".
        val list = getTransformation().map {
            it.getId()
        }.sorted()
        Security.MD5.encrypt(list.joinToString("_", "${sourceCacheKey}_$bitmapConfig")).toHex()
    }

    /**
     * Each of the four flags is true for ALL or for its matching SOURCE or RESULT value; any other
     * strategy turns both kinds of caching off.
     */
    val canMemoryCacheSource get() =
        (memoryCacheStrategy == CacheStrategy.ALL || memoryCacheStrategy == CacheStrategy.SOURCE)

    val canDiskCacheSource get() =
        (diskCacheStrategy == CacheStrategy.ALL || diskCacheStrategy == CacheStrategy.SOURCE)

    val canMemoryCacheResult get() =
        (memoryCacheStrategy == CacheStrategy.ALL || memoryCacheStrategy == CacheStrategy.RESULT)

    val canDiskCacheResult get() =
        (diskCacheStrategy == CacheStrategy.ALL || diskCacheStrategy == CacheStrategy.RESULT)

    val isCancelled: Boolean get() = mIsCancelled.get()

    /**
     * Always false when no lifecycle was given.
     */
    val isDestroyed: Boolean get() = lifecycle?.currentState == Lifecycle.State.DESTROYED

    /**
     * Only sets the flag here, without calling finish(), so the observer stays attached.
     */
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) mIsCancelled.set(true)
    }

    fun addTransformation(transformation: Transformation) {
        mTransformation.add(transformation)
    }

    fun finish() {
        lifecycle?.removeObserver(this)
    }

    /**
     * compareAndSet lets only the first cancellation return true and run finish(). Later calls
     * return false, as do calls made after ON_DESTROY has already set the flag.
     */
    fun cancel(): Boolean {
        return mIsCancelled.compareAndSet(false, true).also { if (it) finish() }
    }

    internal fun unmodifiable() {
        modifiable = false
    }

    /**
     * Each delegated property has its own instance holding its value; reads are never blocked.
     */
    private class FieldModify<T>(initialise: T) : ReadWriteProperty<ImageLoaderParams, T> {
        private var mValue = initialise
        override fun getValue(thisRef: ImageLoaderParams, property: KProperty<*>): T {
            return mValue
        }

        override fun setValue(thisRef: ImageLoaderParams, property: KProperty<*>, value: T) {
            if (!thisRef.modifiable) throw IllegalStateException("请勿在执行 into 方法后修改图片加载参数")
            mValue = value
        }
    }

    companion object {
        /**
         * Shared by the placeholder and error getters; every call builds a new ColorDrawable.
         */
        private val defaultPlaceholderOrErrorDrawableGetter: () -> ColorDrawable = { ColorDrawable() }
    }
}
