package com.fenlenor.cache

import java.io.IOException

/**
 * 高速缓存接口
 */
interface Cache<T> {

    /**
     * @param cacheKey 缓存键
     * @return 缓存值
     */
    operator fun get(cacheKey: String): T?

    /**
     * @param cacheKey 缓存键
     * @param value    缓存值
     * @return 是否成功
     */
    fun put(cacheKey: String, value: T): Boolean

    /**
     * 移除指定键值的缓存
     *
     * @param cacheKey 缓存键
     * @return 是否成功
     * @throws IOException
     */
    @Throws(IOException::class)
    fun remove(cacheKey: String): Boolean

    /**
     * 清除所有缓存
     */
    fun clean()

    /**
     * 获取实际缓存大小
     */
    fun size(): Long

    /**
     * 获取缓存是否已关闭
     *
     * @return 是否已关闭
     */
    val isClosed: Boolean

    /**
     * 关闭缓存
     */
    fun close()

}
