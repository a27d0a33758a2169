/*
 * Stores values on disk in a lazily opened DiskLruCache with one value file per entry, using the
 * given CacheConvert to turn each value into bytes and back. Each read, write and removal first
 * checks whether the underlying cache is closed and returns null, false or 0 in that case. Builder
 * collects the directory, size limit and converter, and newBuilder fills a new Builder with this
 * cache's settings.
 */
package com.fenlenor.cache

import com.jakewharton.disklrucache.DiskLruCache
import java.io.File

/**
 * 磁盘缓存
 *
 * @property cacheConvert 存储值对象的转换器
 */
class DiskCache<T : Any>(
    cacheDir: File,
    maxSize: Long,
    private val cacheConvert: CacheConvert<T>
) : Cache<T> {
    /**
     * [DiskLruCache] 对象
     */
    private val diskLruCache by lazy { DiskLruCache.open(cacheDir, 1, 1, maxSize) }

    /**
     * Yields null when the cache is closed, the key has no snapshot or stream, or decoding throws;
     * the stream is closed by use in every case.
     */
    override fun get(cacheKey: String) =
        if (diskLruCache.isClosed) null else diskLruCache.get(cacheKey)?.let { entity ->
            entity.getInputStream(0)?.use {
                try {
                    cacheConvert.fromByteArray(it.readBytes())
                } catch (e: Exception) {
                    null
                }
            }
        }

    override fun put(cacheKey: String, value: T): Boolean {
        if (diskLruCache.isClosed) return false
        val byteArray = cacheConvert.toByteArray(value)
        // An empty encoding is rejected before any editor opens, so an existing entry stays
        // unchanged.
        if (byteArray.isEmpty()) return false
        // DiskLruCache.edit returns null while another edit of the same key is in progress; that
        // case reports false.
        diskLruCache.edit(cacheKey)?.let { editor ->
            editor.newOutputStream(0)?.use {
                it.write(byteArray)
                it.flush()
            }
            editor.commit()
            return true
        } ?: return false
    }

    override fun remove(cacheKey: String): Boolean {
        return if (diskLruCache.isClosed) false else diskLruCache.remove(cacheKey)
    }

    override fun clean() = diskLruCache.delete()

    override fun close() = diskLruCache.close()

    override val isClosed: Boolean get() = diskLruCache.isClosed

    override fun size() = if (isClosed) 0L else diskLruCache.size()

    fun newBuilder() = Builder<T>().apply {
        setDiskCacheDir(diskLruCache.directory)
        setDiskCacheSize(diskLruCache.maxSize)
        setConvert(cacheConvert)
    }

    class Builder<T : Any> {
        private var diskCacheDir: File? = null
        private var valueConvert: CacheConvert<T>? = null
        private var diskCacheSize = 20 * 1024 * 1024L

        fun setDiskCacheDir(dirPath: String) = apply {
            setDiskCacheDir(File(dirPath))
        }

        fun setDiskCacheDir(dir: File) = apply {
            // The directory is created first, so require fails only if the path names an existing
            // file or mkdirs could not create it.
            if (!dir.exists()) dir.mkdirs()
            require(dir.isDirectory) { "必须指向目录" }
            diskCacheDir = dir
        }

        fun setDiskCacheSize(maxSize: Long) = apply {
            require(maxSize > 0) { "DiskCache 存储大小必须大于等于 0，单位：字节" }
            diskCacheSize = maxSize
        }

        fun setConvert(convert: CacheConvert<T>) = apply {
            valueConvert = convert
        }

        fun build(): DiskCache<T> {
            if (diskCacheDir == null) throw NullPointerException("请指定 DiskCache 的存储路径")
            if (valueConvert == null) throw NullPointerException("请指定 DiskCache 存储对象的转换器")
            return DiskCache(
                diskCacheDir!!,
                diskCacheSize,
                valueConvert!!
            )
        }
    }
}
