/*
 * Collects timeouts, logging, a disk cache and a forced-cache interceptor for WebView requests,
 * then turns them into an OkHttpClient in build(). Each setter stores its value in a field and
 * returns this, so calls chain and only the state at build() time counts. Timeouts are kept in
 * milliseconds whatever unit the caller passes. Memory limits and cache rules go straight to the
 * held ForcedCacheInterceptor, so they are dropped once noCache() has cleared it.
 */
package com.fenlenor.android.widget.webView

import com.fenlenor.http.ForcedCacheInterceptor
import com.fenlenor.http.LogInterceptor
import com.fenlenor.util.AppUtil
import com.fenlenor.util.CacheFileUtils
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.MediaType
import okhttp3.OkHttpClient

class OkHttpClientBuilder {

    /**
     * Logging defaults to BASE only when AppUtil.debugMode is set; with NONE, build() adds no
     * LogInterceptor.
     */
    private var logLevel: LogInterceptor.Level = if (AppUtil.debugMode) LogInterceptor.Level.BASE else LogInterceptor.Level.NONE
    /**
     * Default timeouts are 3000 ms to connect and 10000 ms each to read and write.
     */
    private var connectTimeout: Long = TimeUnit.SECONDS.toMillis(3)
    private var readTimeout: Long = TimeUnit.SECONDS.toMillis(10)
    private var writeTimeout: Long = TimeUnit.SECONDS.toMillis(10)

    /**
     * Nullable, so if getCacheDir yields null, build() installs no disk cache.
     */
    private var cacheDir: File? = CacheFileUtils.getCacheDir("webView/request", false)
    /**
     * 20 MiB, that is 20 × 1024 × 1024 = 20971520 bytes.
     */
    private var diskCacheSize: Long = 20L * 1024 * 1024
    /**
     * The default memory limit passes 0.2F to the same Float setter that memoryCache(percent)
     * uses. The field becomes null after noCache().
     */
    private var forcedCacheInterceptor: ForcedCacheInterceptor? = ForcedCacheInterceptor().setMaxMemorySize(0.2F)

    fun connectTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
        // For example, connectTimeout(5, SECONDS) stores 5000, which build() hands back to OkHttp
        // as MILLISECONDS.
        this.connectTimeout = unit.toMillis(timeout)
        return this
    }

    fun readTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
        this.readTimeout = unit.toMillis(timeout)
        return this
    }

    fun writeTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
        this.writeTimeout = unit.toMillis(timeout)
        return this
    }

    fun logLevel(level: LogInterceptor.Level): OkHttpClientBuilder {
        this.logLevel = level
        return this
    }

    /**
     * 只在 size 大于 0 的时候启用磁盘缓存，否则不使用磁盘缓存
     */
    fun diskCache(dir: File, size: Long): OkHttpClientBuilder {
        this.cacheDir = dir
        this.diskCacheSize = size
        return this
    }

    fun memoryCache(maxSize: Int): OkHttpClientBuilder {
        // Once noCache() has cleared the interceptor, this method and every cache-rule method
        // below do nothing but still return this.
        this.forcedCacheInterceptor?.setMaxMemorySize(maxSize)
        return this
    }

    fun memoryCache(percent: Float): OkHttpClientBuilder {
        this.forcedCacheInterceptor?.setMaxMemorySize(percent)
        return this
    }

    fun noCache(): OkHttpClientBuilder {
        // A later diskCache() call sets cacheDir again and turns the disk cache back on, but the
        // forced-cache interceptor stays gone.
        this.cacheDir = null
        this.forcedCacheInterceptor = null
        return this
    }

    fun addCacheRuleWithMimeType(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?, vararg types: MediaType): OkHttpClientBuilder {
        forcedCacheInterceptor?.addCacheRuleWithMimeType(maxAge, memoryCacheEnabled, diskCacheEnabled, *types)
        return this
    }

    fun addCacheRuleWithMimeType(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?, vararg types: String): OkHttpClientBuilder {
        forcedCacheInterceptor?.addCacheRuleWithMimeType(maxAge, memoryCacheEnabled, diskCacheEnabled, *types)
        return this
    }

    fun cacheHTML(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): OkHttpClientBuilder {
        forcedCacheInterceptor?.cacheHTML(maxAge, memoryCacheEnabled, diskCacheEnabled)
        return this
    }

    fun cacheCSS(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): OkHttpClientBuilder {
        forcedCacheInterceptor?.cacheCSS(maxAge, memoryCacheEnabled, diskCacheEnabled)
        return this
    }

    fun cacheJavaScript(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): OkHttpClientBuilder {
        forcedCacheInterceptor?.cacheJavaScript(maxAge, memoryCacheEnabled, diskCacheEnabled)
        return this
    }

    fun cacheImage(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): OkHttpClientBuilder {
        forcedCacheInterceptor?.cacheImage(maxAge, memoryCacheEnabled, diskCacheEnabled)
        return this
    }

    fun cacheFont(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): OkHttpClientBuilder {
        forcedCacheInterceptor?.cacheFont(maxAge, memoryCacheEnabled, diskCacheEnabled)
        return this
    }

    fun cacheAudio(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): OkHttpClientBuilder {
        forcedCacheInterceptor?.cacheAudio(maxAge, memoryCacheEnabled, diskCacheEnabled)
        return this
    }

    fun cacheVideo(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): OkHttpClientBuilder {
        forcedCacheInterceptor?.cacheVideo(maxAge, memoryCacheEnabled, diskCacheEnabled)
        return this
    }

    fun build(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS)
        builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)

        // The LogInterceptor is added before the forced-cache one. OkHttp runs application
        // interceptors in the order they were added, so it sees each request first.
        if (logLevel != LogInterceptor.Level.NONE) {
            builder.addInterceptor(LogInterceptor(logLevel, false, 0, 15))
        }
        // Both checks are needed. A zero or negative size, as in diskCache(dir, 0), leaves the
        // client with no Cache even when a directory is set.
        if (cacheDir != null && diskCacheSize > 0) {
            builder.cache(Cache(cacheDir!!, diskCacheSize))
        } else {
            builder.cache(null)
        }
        if (forcedCacheInterceptor != null) {
            // The same interceptor instance is added to every client built from this builder.
            builder.addInterceptor(forcedCacheInterceptor!!)
        }
        return builder.build()
    }
}
