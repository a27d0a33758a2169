package com.fenlenor.android.widget.webview

import com.fenlenor.http.ForcedCacheInterceptor
import com.fenlenor.http.LogInterceptor
import com.fenlenor.util.AppUtil
import com.fenlenor.util.ContextHolder
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.MediaType
import okhttp3.OkHttpClient

/**
 * 构建器,帮助用户配置需要的参数
 */
class OkHttpClientBuilder {
    /**
     * Logging is on by default only in debug mode; at NONE, build() adds no log interceptor at
     * all.
     */
    private var logLevel: LogInterceptor.Level =
        if (AppUtil.debugMode) LogInterceptor.Level.BASE else LogInterceptor.Level.NONE

    //连接超时 默认3秒
    private var connectTimeout: Long = TimeUnit.SECONDS.toMillis(3)

    //读取超时 默认10秒
    private var readTimeout: Long = TimeUnit.SECONDS.toMillis(10)

    //写入超时 默认10秒
    private var writeTimeout: Long = TimeUnit.SECONDS.toMillis(10)

    //磁盘缓存路径
    private var cacheDir: File? = File(ContextHolder.get().cacheDir, "webView/request")

    //磁盘缓存大小 默认20M
    private var diskCacheSize: Long = 20L * 1024 * 1024

    /**
     * Forced caching is on by default. After noCache() this is null and every memoryCache and
     * cache* call does nothing.
     */
    private var forcedCacheInterceptor: ForcedCacheInterceptor? =
        ForcedCacheInterceptor().setMaxMemorySize(0.2f)

    fun connectTimeout(timeout: Long, unit: TimeUnit) = apply {
        // All timeouts are kept in milliseconds, e.g. connectTimeout(2, SECONDS) stores 2000.
        this.connectTimeout = unit.toMillis(timeout)
    }

    fun readTimeout(timeout: Long, unit: TimeUnit) = apply {
        this.readTimeout = unit.toMillis(timeout)
    }

    fun writeTimeout(timeout: Long, unit: TimeUnit) = apply {
        this.writeTimeout = unit.toMillis(timeout)
    }

    fun logLevel(level: LogInterceptor.Level) = apply {
        this.logLevel = level
    }

    /**
     * 设置磁盘缓存地址和缓存大小
     * @param dir 缓存路径
     * @param size 缓存的大小
     */
    fun diskCache(dir: File, size: Long) = apply {
        // A size of zero or less disables the disk cache at build(), just like a null directory.
        cacheDir = dir
        diskCacheSize = size
    }

    fun memoryCache(maxSize: Int) = apply {
        forcedCacheInterceptor?.setMaxMemorySize(maxSize)
    }

    fun memoryCache(percent: Float) = apply {
        forcedCacheInterceptor?.setMaxMemorySize(percent)
    }


    /**
     * Turns off both caches. Cache rules added later are dropped silently.
     */
    fun noCache() = apply {
        cacheDir = null
        forcedCacheInterceptor = null
    }


    /**
     * 添加缓存规则 指定媒体类型
     */
    fun addCacheRuleWithMimeType(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?,
        vararg types: MediaType
    ) = apply {
        // Rules go to the shared interceptor, so they only take effect if noCache() has not run.
        forcedCacheInterceptor?.addCacheRuleWithMimeType(
            maxAge,
            memoryCacheEnabled,
            diskCacheEnabled,
            *types
        )
    }

    fun addCacheRuleWithMimeType(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?,
        vararg types: String
    ) = apply {
        forcedCacheInterceptor?.addCacheRuleWithMimeType(
            maxAge,
            memoryCacheEnabled,
            diskCacheEnabled,
            *types
        )
    }

    fun cacheHTML(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?
    ) = apply {
        forcedCacheInterceptor?.cacheHTML(maxAge, memoryCacheEnabled, diskCacheEnabled)
    }

    fun cacheCSS(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?
    ) = apply {
        forcedCacheInterceptor?.cacheCSS(maxAge, memoryCacheEnabled, diskCacheEnabled)
    }

    fun cacheJavaScript(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?
    ) = apply {
        forcedCacheInterceptor?.cacheJavaScript(maxAge, memoryCacheEnabled, diskCacheEnabled)
    }

    fun cacheImage(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?
    ) = apply {
        forcedCacheInterceptor?.cacheImage(maxAge, memoryCacheEnabled, diskCacheEnabled)
    }

    fun cacheFont(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?
    ) = apply {
        forcedCacheInterceptor?.cacheFont(maxAge, memoryCacheEnabled, diskCacheEnabled)
    }

    fun cacheAudio(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?
    ) = apply {
        forcedCacheInterceptor?.cacheAudio(maxAge, memoryCacheEnabled, diskCacheEnabled)
    }

    fun cacheVideo(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?
    ) = apply {
        forcedCacheInterceptor?.cacheVideo(maxAge, memoryCacheEnabled, diskCacheEnabled)
    }


    /**
     * 初始化配置
     * @return OkHttpClient
     */
    fun build(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(this.connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(this.readTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(this.writeTimeout, TimeUnit.MILLISECONDS)

        if (this.logLevel != LogInterceptor.Level.NONE) {
            builder.addInterceptor(LogInterceptor(this.logLevel, stackOffset = 15))
        }

        // The disk cache needs both a directory and a positive size (the default is 20 * 1024 *
        // 1024 = 20971520 bytes). Otherwise caching is cleared explicitly.
        if (this.cacheDir != null && this.diskCacheSize > 0) {
            builder.cache(Cache(this.cacheDir!!, this.diskCacheSize))
        }else{
            builder.cache(null)
        }

        // OkHttp runs interceptors in the order they are added, so logging runs before forced
        // caching.
        forcedCacheInterceptor?.let {
            builder.addInterceptor(it)
        }

        return builder.build()
    }

}
