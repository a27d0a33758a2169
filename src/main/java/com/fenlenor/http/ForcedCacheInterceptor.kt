/*
 * Serves HTTP responses through a three-step lookup: an optional in-memory cache keyed by URL (GET
 * only), then OkHttp's disk cache forced with FORCE_CACHE, and finally the network with
 * FORCE_NETWORK. Rules registered through the chained setters decide the max-age, whether memory
 * or disk storage is allowed, and which request headers must match (Vary). Per-request headers
 * named by the companion constants override these rules and are stripped before the request is
 * forwarded. Cacheable successful responses are buffered into a CacheItem, stored in memory when
 * allowed, and returned with a rewritten Cache-Control header. The rule lists are read on every
 * request, so register rules before requests start.
 */
package com.fenlenor.http

import com.fenlenor.cache.MemoryCache
import com.fenlenor.log.Logger
import com.fenlenor.extensions.isNullOrEmpty
import com.fenlenor.util.AppUtil
import com.fenlenor.util.Stopwatch
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToInt
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.EMPTY_BYTE_ARRAY
import okhttp3.internal.EMPTY_RESPONSE
import okhttp3.internal.cache.CacheStrategy
import okhttp3.internal.http.RealResponseBody
import okio.Buffer

/**
 * 强制缓存拦截器
 *
 * @property isPrintLog 打印日志
 * @property defaultMemoryCache 默认缓存到内存中
 * @property defaultDiskCache 默认缓存到磁盘
 */
class ForcedCacheInterceptor() : Interceptor {
    /**
     * Header names a caller may put on an individual request. Cache_Memory and Cache_Disk are
     * parsed with toBoolean, so only "true" in any letter case means true and any other value
     * means false. Cache_Vary holds comma-separated header names. removeCustomCacheHeaders strips
     * all three before the request goes on.
     */
    companion object {
        /** 能否被缓存到内存 */
        const val Cache_Memory = "Cache_Memory"

        /** 能否被缓存到磁盘 */
        const val Cache_Disk = "Cache_Disk"

        /** 请求头中指定需要区分的请求头名称，多个用逗号分隔 */
        const val Cache_Vary = "Cache_Vary"
    }

    /** 是否打印日志 */
    private var isPrintLog = AppUtil.debugMode
    /** 默认缓存到内存中 */
    private var defaultMemoryCache = true
    /** 默认缓存到磁盘 */
    private var defaultDiskCache = true

    /** 缓存时长（秒）规则 */
    private val cacheMaxAgeRules: MutableList<(HttpUrl, Headers, MediaType, Long) -> Int> = ArrayList()

    /** 能否缓存到内存中，规则 */
    private val cacheMemoryRules: MutableList<(HttpUrl, Headers, MediaType) -> Boolean?> = ArrayList()

    /** 能否缓存到磁盘中，规则 */
    private val cacheDiskRules: MutableList<(HttpUrl, Headers, MediaType) -> Boolean?> = ArrayList()

    /** 参数识别规则，用于普通的接口缓存 */
    private val cacheVaryRules: MutableList<(HttpUrl, Headers, MediaType) -> String> = ArrayList()

    /**
     * 设置默认情况下允许缓存到内存
     * @param cache
     */
    fun memoryCacheEnabledByDefault(cache: Boolean): ForcedCacheInterceptor {
        // Used only when the request has no Cache_Memory header and every memory rule returns
        // null.
        defaultMemoryCache = cache
        return this
    }

    /**
     * 设置默认情况下允许缓存到磁盘
     *
     * @param cache
     */
    fun diskCacheEnabledByDefault(cache: Boolean): ForcedCacheInterceptor {
        // Used only when the request has no Cache_Disk header and every disk rule returns null.
        defaultDiskCache = cache
        return this
    }

    /**
     * 是否开启日志打印
     *
     * @param log
     */
    fun isPrintLog(log: Boolean): ForcedCacheInterceptor {
        isPrintLog = log
        return this
    }

    /**
     * Messages reach Logger only while isPrintLog is true; it starts from AppUtil.debugMode.
     */
    private fun log(vararg logMsg: String) {
        if (isPrintLog) {
            Logger.v(*logMsg)
        }
    }

    //  内存缓存相关 ////////////////////////////////////////////////////////////////////////////////////////////////////

    private var memoryCache: MemoryCache<CacheItem>? = null

    /**
     * 设置内存缓存最大内存
     * @param maxSize 单位：byte
     */
    fun setMaxMemorySize(maxSize: Int): ForcedCacheInterceptor {
        // Closing the old cache before replacing it drops all entries. A maxSize of 0 or less
        // leaves memoryCache null, and isCacheEnabled then turns memory caching off entirely.
        memoryCache?.close()
        memoryCache = null
        if (maxSize > 0) {
            // Each entry is weighed by the byte count of its body, with a minimum of 1 (see
            // CacheItem.size).
            memoryCache = MemoryCache(maxSize) { it.size() }
        }
        return this
    }

    /**
     * 设置内存缓存最大内存
     * @param percent 内存百分比
     */
    fun setMaxMemorySize(percent: Float): ForcedCacheInterceptor {
        // The size is a fraction of the maximum heap. For example, 0.1f with a 512 MiB heap gives
        // about 53.7 million bytes. roundToInt clamps values above Int.MAX_VALUE.
        return setMaxMemorySize((Runtime.getRuntime().maxMemory() * percent).roundToInt())
    }

    /**
     * 清除内存中的缓存
     */
    fun cleanMemoryCache() {
        memoryCache?.clean()
    }

    //  客制化设置规则，方法1 ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 缓存时间规则
     *
     * @param rule 返回缓存时间，单位：秒
     */
    fun addCacheMaxAgeRule(rule: (url: HttpUrl, header: Headers, mimeType: MediaType, length: Long) -> Int): ForcedCacheInterceptor {
        // Rules are combined with max in getMaxAgeAtSeconds. A negative result means no opinion. 0
        // blocks caching only if no earlier rule returned a positive value.
        cacheMaxAgeRules += rule
        return this
    }

    /**
     * 是否缓存到内存中
     */
    fun addCacheMemoryRule(rule: (url: HttpUrl, header: Headers, mimeType: MediaType) -> Boolean?): ForcedCacheInterceptor {
        // isCacheEnabled takes the first non-null answer, in registration order. Disk rules added
        // below follow the same rule.
        cacheMemoryRules += rule
        return this
    }

    /**
     * 是否缓存到磁盘中
     */
    fun addCacheDiskRule(rule: (url: HttpUrl, header: Headers, mimeType: MediaType) -> Boolean?): ForcedCacheInterceptor {
        cacheDiskRules += rule
        return this
    }

    //  客制化设置规则，方法2 mimeType ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 添加缓存规则
     *
     * @param maxAge 缓存时间
     * @param memoryCacheEnabled 缓存到内存，true：强制被缓存到内存；false：强制不被缓存到内存；null：没有特殊要求
     * @param diskCacheEnabled 缓存到磁盘，true：强制被缓存到磁盘；false：强制不被缓存到磁盘；null：没有特殊要求
     */
    fun addCacheRuleWithMimeType(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?,
        vararg types: MediaType
    ): ForcedCacheInterceptor {
        // A non-matching type yields -1, which leaves the running maximum unchanged because that
        // maximum also starts at -1.
        addCacheMaxAgeRule { _, _, mimeType, _ ->
            if (types.any { MimeType.isMimeTypeMatch(mimeType, it) }) maxAge else -1
        }
        // When the flag is null, no rule is registered, so later rules or the default decide.
        if (memoryCacheEnabled != null) {
            addCacheMemoryRule { _, _, mimeType ->
                if (types.any { MimeType.isMimeTypeMatch(mimeType, it) }) memoryCacheEnabled else null
            }
        }
        if (diskCacheEnabled != null) {
            addCacheDiskRule { _, _, mimeType ->
                if (types.any { MimeType.isMimeTypeMatch(mimeType, it) }) diskCacheEnabled else null
            }
        }
        return this
    }

    /**
     * 通过MimeType缓存数据
     * @param maxAge 单位：秒
     * @param types
     */
    fun addCacheRuleWithMimeType(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?,
        vararg types: String
    ): ForcedCacheInterceptor {
        // toMediaType throws IllegalArgumentException for a string that is not a valid media type.
        addCacheRuleWithMimeType(maxAge, memoryCacheEnabled, diskCacheEnabled, *types.map { it.toMediaType() }.toTypedArray())
        return this
    }

    /** 设置Cache-Control：表示JavaScript文件 */
    fun cacheJavaScript(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): ForcedCacheInterceptor {
        return addCacheRuleWithMimeType(maxAge, memoryCacheEnabled, diskCacheEnabled, "*/javascript")
    }

    /** 设置Cache-Control：表示CSS文件 */
    fun cacheCSS(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): ForcedCacheInterceptor {
        return addCacheRuleWithMimeType(maxAge, memoryCacheEnabled, diskCacheEnabled, "text/css")
    }

    /** 设置Cache-Control：表示HTML文件 */
    fun cacheHTML(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): ForcedCacheInterceptor {
        return addCacheRuleWithMimeType(maxAge, memoryCacheEnabled, diskCacheEnabled, "text/html")
    }

    /** 设置Cache-Control：表示图片文件 */
    fun cacheImage(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): ForcedCacheInterceptor {
        return addCacheRuleWithMimeType(maxAge, memoryCacheEnabled, diskCacheEnabled, "image/*")
    }

    /** 设置Cache-Control：表示字体文件 */
    fun cacheFont(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): ForcedCacheInterceptor {
        // All of these types share one set of rules, so a match on any of them gives the same
        // max-age and flags.
        return addCacheRuleWithMimeType(
            maxAge, memoryCacheEnabled, diskCacheEnabled,
            "font/*",
            // ttf
            "application/x-font-ttf",
            // ttc
            "application/x-font-truetype",
            // otf
            "application/x-font-opentype",
            // woff
            "application/font-woff",
            // woff2
            "application/font-woff2",
            // eot
            "application/vnd.ms-fontobject",
            // sfnt
            "application/font-sfnt"
        )
    }

    /** 设置Cache-Control：表示音频文件 */
    fun cacheAudio(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): ForcedCacheInterceptor {
        return addCacheRuleWithMimeType(maxAge, memoryCacheEnabled, diskCacheEnabled, "audio/*")
    }

    /** 设置Cache-Control：表示视频文件 */
    fun cacheVideo(maxAge: Int, memoryCacheEnabled: Boolean?, diskCacheEnabled: Boolean?): ForcedCacheInterceptor {
        return addCacheRuleWithMimeType(maxAge, memoryCacheEnabled, diskCacheEnabled, "video/*")
    }

    //  客制化设置规则，方法3 fileExtension

    /**
     * 添加缓存规则
     *
     * @param maxAge 缓存时间
     * @param memoryCacheEnabled 缓存到内存，true：强制被缓存到内存；false：强制不被缓存到内存；null：没有特殊要求
     * @param diskCacheEnabled 缓存到磁盘，true：强制被缓存到磁盘；false：强制不被缓存到磁盘；null：没有特殊要求
     */
    fun addCacheRuleWithFileExtension(
        maxAge: Int,
        memoryCacheEnabled: Boolean?,
        diskCacheEnabled: Boolean?,
        vararg extensions: String
    ): ForcedCacheInterceptor {
        // The extension is taken from the full URL string and compared without regard to letter
        // case, in each of the three rules.
        addCacheMaxAgeRule { url, _, _, _ ->
            val fileExtension = MimeType.getFileExtensionFromUrl(url.toString())
            if (extensions.any { it.equals(fileExtension, ignoreCase = true) }) {
                maxAge
            } else {
                -1
            }
        }
        if (memoryCacheEnabled != null) {
            addCacheMemoryRule { url, _, _ ->
                val fileExtension = MimeType.getFileExtensionFromUrl(url.toString())
                if (extensions.any { it.equals(fileExtension, ignoreCase = true) }) {
                    memoryCacheEnabled
                } else {
                    null
                }
            }
        }
        if (diskCacheEnabled != null) {
            addCacheDiskRule { url, _, _ ->
                val fileExtension = MimeType.getFileExtensionFromUrl(url.toString())
                if (extensions.any { it.equals(fileExtension, ignoreCase = true) }) {
                    diskCacheEnabled
                } else {
                    null
                }
            }
        }
        return this
    }

    /** 添加缓存，参数区分的规则 */
    fun addCacheVaryRule(rule: (url: HttpUrl, header: Headers, mimeType: MediaType) -> String): ForcedCacheInterceptor {
        // The returned string is split on commas and merged with names from every other source in
        // getVaryHeaderNames.
        cacheVaryRules += rule
        return this
    }

    /**
     * 添加一条全局规则来说明要区分哪些参数
     */
    fun addGlobalVary(vararg varyHeaders: String): ForcedCacheInterceptor {
        // The same header list is returned for every request, whatever its URL or type.
        return addCacheVaryRule { _, _, _ ->
            varyHeaders.joinToString(",")
        }
    }

//  private methods ////////////////////////////////////////////////////////////////////////////////////////////////////

    /** 获取响应最大缓存时间，单位：秒 */
    private fun getMaxAgeAtSeconds(request: Request, response: Response): Int {
        // 响应不可缓存，直接返回0
        if (!CacheStrategy.isCacheable(response, request)) {
            // CacheStrategy.isCacheable rejects status codes that cannot be cached and no-store on
            // either side. A result of 0 makes every caller treat the response as not cacheable.
            return 0
        }
        // 1.请求中指定了max-age，直接使用该时间
        val maxAgeSeconds = request.cacheControl.maxAgeSeconds
        // A max-age on the request skips all rules. max-age=0 returns 0 here, which turns off
        // caching for that request.
        if (maxAgeSeconds >= 0) {
            return maxAgeSeconds
        }
        // 2.开始验证规则去判断获取数据的情况
        val url = request.url
        val headers = request.headers
        val mimeType = response.body?.contentType() ?: MimeType.MEDIA_TYPE_ALL
        val length = response.body?.contentLength() ?: 0L
        // The maximum starts at -1. Rule results -1, 300, 60 give 300. Results -1 then 0 stop at
        // 0, but 300 then 0 stays at 300, because max keeps the earlier positive value.
        var cacheTimeSeconds = -1
        cacheMaxAgeRules.forEach {
            // 如果最后计算结果为0，就不计算了，减少计算次数
            if (cacheTimeSeconds != 0) {
                cacheTimeSeconds = max(cacheTimeSeconds, it.invoke(url, headers, mimeType, length))
            }
        }
        // 3.缓存规则返回0，说明肯定不能缓存。否则与响应头中的max-age比较，取较大值
        return if (cacheTimeSeconds == 0) {
            // A value of 0 from the rules is returned without looking at the server's headers.
            cacheTimeSeconds
        } else {
            // 最终，解析服务器返回的信息
            max(cacheTimeSeconds, response.cacheControl.maxAgeSeconds)
        }
    }

    /** 获取缓存时间（毫秒） */
    private fun getMaxAgeAtMillis(request: Request, response: Response): Long {
        val maxAgeSeconds = getMaxAgeAtSeconds(request, response).toLong()
        // Only positive values are converted, so 0 and -1 pass through and callers' checks for 0
        // or less still hold.
        return if (maxAgeSeconds > 0L) TimeUnit.SECONDS.toMillis(maxAgeSeconds) else maxAgeSeconds
    }

    private fun isCacheEnabled(request: Request, response: Response, memory: Boolean): Boolean {
        // Memory caching needs a cache set up through setMaxMemorySize. Disk caching has no such
        // check.
        if (memoryCache == null && memory) {
            return false
        }
        // 参数，默认情况，规则
        val key = if (memory) Cache_Memory else Cache_Disk
        val rules = if (memory) cacheMemoryRules else cacheDiskRules
        val defaultValue = if (memory) defaultMemoryCache else defaultDiskCache

        // A header on the request wins over both the rules and the default.
        val paramCache = request.header(key)?.toBoolean()
        if (paramCache != null) {
            return paramCache
        }

        val url = request.url
        val headers = request.headers
        val mimeType = response.body?.contentType() ?: MimeType.MEDIA_TYPE_ALL
        var flag: Boolean? = null
        // Once a rule returns non-null, later rules are not called.
        rules.forEach {
            if (flag == null) {
                flag = it.invoke(url, headers, mimeType)
            }
        }
        if (flag != null) {
            return flag!!
        }
        return defaultValue
    }

    private fun isMemoryCacheEnabled(request: Request, response: Response): Boolean {
        return isCacheEnabled(request, response, true)
    }

    private fun isDiskCacheEnabled(request: Request, response: Response): Boolean {
        return isCacheEnabled(request, response, false)
    }

    private fun foldVaryHeaderNames(preSet: TreeSet<String>?, varyHeader: String): TreeSet<String> {
        // The case-insensitive TreeSet merges "Accept" and "accept" into one name and keeps names
        // sorted, so the joined Vary value is stable.
        val headerNames = preSet ?: TreeSet(String.CASE_INSENSITIVE_ORDER)
        for (varyField in varyHeader.split(',')) {
            headerNames.add(varyField.trim())
        }
        return headerNames
    }

    /** 获取请求得到的响应的header标识：通过规则获取 */
    private fun getVaryHeaderNames(request: Request, response: Response): Set<String> {
        var headerNames: TreeSet<String>? = null

        // Names come from three sources: the request's Cache_Vary header, then each vary rule,
        // then every Vary header in the response.
        val paramVary = request.header(Cache_Vary)
        if (!paramVary.isNullOrBlank()) {
            headerNames = foldVaryHeaderNames(headerNames, paramVary)
        }

        val url = request.url
        val headers = request.headers
        val mimeType = response.body?.contentType() ?: MimeType.MEDIA_TYPE_ALL
        cacheVaryRules.forEach {
            val result = it.invoke(url, headers, mimeType)
            headerNames = foldVaryHeaderNames(headerNames, result)
        }

        response.headers.forEach { (first, second) ->
            if (first.equals("Vary", true)) {
                headerNames = foldVaryHeaderNames(headerNames, second)
            }
        }
        // null here means no source gave any name, so an empty set is returned.
        return headerNames ?: emptySet()
    }

    /** 时间是否在有效内 */
    private fun isResponseValid(originRequest: Request, response: Response): Boolean {
        // 缓存时长
        val maxAge = getMaxAgeAtMillis(originRequest, response)
        // A max-age of 0 or less means the stored response is never fresh.
        if (maxAge <= 0) {
            return false
        }
        // 请求最小时长
        val minFreshMillis = if (originRequest.cacheControl.minFreshSeconds > 0)
            TimeUnit.SECONDS.toMillis(originRequest.cacheControl.minFreshSeconds.toLong())
        else 0L
        // 请求最大时长
        val maxStaleMillis = if (originRequest.cacheControl.maxStaleSeconds > 0)
            TimeUnit.SECONDS.toMillis(originRequest.cacheControl.maxStaleSeconds.toLong())
        else 0L

        // receivedResponseAtMillis records when this response first arrived, so a response read
        // back from the disk cache keeps its original age.
        val receivedAt = response.receivedResponseAtMillis
        val now = System.currentTimeMillis()
        // 判断缓存时间是否有效
        if (receivedAt + maxAge - minFreshMillis + maxStaleMillis > now) {
            // 判断请求的Header参数是否有效
            var requestHeaders = originRequest.headers
            var cachedRequestHeaders = response.request.headers
            val vary = getVaryHeaderNames(originRequest, response)
            if (vary.isEmpty()) {
                return true
            }
            // Every Vary header must have the same list of values in the new request and in the
            // request that produced the stored response. For example, Accept-Language en against
            // fr is a miss.
            return vary.all { requestHeaders.values(it) == cachedRequestHeaders.values(it) }
        }
        return false
    }

    /** 剔除掉自定义的缓存请求头 */
    private fun removeCustomCacheHeaders(builder: Request.Builder): Request.Builder {
        // The custom headers are removed so they are not sent to the server and play no part in
        // OkHttp's stored request headers.
        return builder
            .removeHeader(Cache_Vary)
            .removeHeader(Cache_Memory)
            .removeHeader(Cache_Disk)
    }

    /** 获取缓存在内存中的数据 */
    private fun getMemoryCacheResponse(request: Request, stopwatch: Stopwatch): Response? {
        stopwatch.restart()
        // Only GET is looked up, matching the GET-only insert in getResponse.
        if (request.method != "GET") {
            return null
        }
        // This is the same key used when putting entries in getResponse, so lookups and inserts
        // line up.
        val key = Cache.key(request.url)
        memoryCache?.let { cache ->
            val cacheItem = cache.get(key)
            if (cacheItem != null) {
                // 是否允许缓存到内存中
                if (isMemoryCacheEnabled(request, cacheItem.originResponse)) {
                    // 验证是否在缓存有效期内
                    if (isResponseValid(request, cacheItem.originResponse)) {
                        stopwatch.end()
                        log("从内存缓存中获取数据", request.url.toString(), stopwatch.toString())
                        // The max-age is computed again so the returned Cache-Control shows the
                        // current rules. Each call builds a new body from the stored bytes.
                        return cacheItem.createResponse(getMaxAgeAtSeconds(request, cacheItem.originResponse))
                    }
                }
                // An entry that is no longer allowed in memory, or is stale, is removed so later
                // lookups skip it.
                memoryCache?.remove(key)
            }
        }
        return null
    }

    /** 获取缓存在磁盘中的数据 */
    private fun getDiskCacheResponse(chain: Interceptor.Chain, stopwatch: Stopwatch): Response? {
        stopwatch.restart()
        // With FORCE_CACHE, OkHttp answers a miss with an unsuccessful 504 response, which
        // getResponse turns into null.
        val forceCacheResponse = getResponse(chain, true)
        stopwatch.end()
        if (forceCacheResponse != null) {
            log("从磁盘缓存中获取到数据", chain.request().url.toString(), stopwatch.toString())
        }
        return forceCacheResponse
    }

    /** 从服务器获取数据 */
    private fun getRemoteResponse(chain: Interceptor.Chain, stopwatch: Stopwatch): Response {
        stopwatch.restart()
        val remoteResponse = getResponse(chain, false)
            ?: throw IllegalStateException("remote response is null")
        stopwatch.end()
        log("从服务器中获取到数据", chain.request().url.toString(), stopwatch.toString())
        return remoteResponse
    }

    /**
     * Shared by the disk and network paths: forceCache chooses the cache directive, whether a
     * failure becomes null, and whether the extra freshness check runs.
     */
    private fun getResponse(chain: Interceptor.Chain, forceCache: Boolean): Response? {
        val request = chain.request()
        var response = chain.proceed(
            removeCustomCacheHeaders(request.newBuilder())
                .cacheControl(
                    if (forceCache) {
                        CacheControl.FORCE_CACHE
                    } else {
                        CacheControl.FORCE_NETWORK
                    }
                )
                .build()
        )
        // On the cache path a failure is closed and becomes null so intercept falls through to the
        // network. Network failures are returned unchanged.
        if (!response.isSuccessful) {
            if (forceCache) response.close()
            return if (forceCache) null else response
        }

        val varyHeaderNames = getVaryHeaderNames(request, response)
        if (varyHeaderNames.isNotEmpty()) {
            // The response's Vary header is replaced with the merged names so the stored copy
            // records every header that must match.
            response = response.newBuilder()
                .removeHeader("Vary")
                .addHeader("Vary", varyHeaderNames.joinToString(","))
                .build()
        }
        // 判断使用磁盘缓存的数据是有效的
        if (forceCache && !isResponseValid(request, response)) {
            response.close()
            return null
        }
        val maxAgeSeconds = getMaxAgeAtSeconds(request, response)
        // Responses that cannot be cached go back to the caller with their original streaming
        // body, untouched.
        if (maxAgeSeconds <= 0) {
            return response
        }
        // Building the CacheItem reads the whole body into memory, even when memory storage is not
        // allowed.
        val cacheItem = CacheItem(response)
        if (request.method == "GET" && isMemoryCacheEnabled(request, response)) {
            memoryCache?.put(Cache.key(request.url), cacheItem)
        }
        return cacheItem.createResponse(
            if (!isDiskCacheEnabled(request, response)) {
                0
            } else {
                maxAgeSeconds
            }
        )
    }

    /**
     * Keeps the response metadata and its body bytes together, so one network read can serve many
     * responses. Each createResponse call builds a new body from the bytes.
     */
    internal class CacheItem(
        val originResponse: Response,
        private val responseBody: ByteArray
    ) {
        /**
         * OkHttp's Response.Builder rejects a cacheResponse that has a body, so this copy drops
         * the body and the linked responses.
         */
        private val cacheResponse: Response = originResponse.newBuilder()
            .body(null)
            .cacheResponse(null)
            .networkResponse(null)
            .priorResponse(null)
            .build()

        /**
         * Reading the bytes consumes the original body stream. A null body is stored as an empty
         * array.
         */
        constructor(response: Response) : this(
            response,
            response.body?.bytes() ?: EMPTY_BYTE_ARRAY
        )

        fun createResponse(maxAge: Int): Response {
            // Setting cacheResponse and clearing networkResponse makes the result look
            // cache-sourced to code further along.
            val builder = originResponse.newBuilder()
                .cacheResponse(cacheResponse)
                .networkResponse(null)
                .body(
                    if (responseBody.isNullOrEmpty()) {
                        // An empty body is replaced by OkHttp's shared empty body instead of a
                        // zero-length buffer.
                        EMPTY_RESPONSE
                    } else {
                        val buffer = Buffer().also { it.write(responseBody) }
                        // The content length comes from the stored byte count, not from the
                        // original header.
                        RealResponseBody(
                            originResponse.header("Content-Type"),
                            responseBody.size.toLong(),
                            buffer
                        )
                    }
                )
            if (maxAge >= 0) {
                builder.removeHeader("Cache-Control")
                    .removeHeader("pragma")
                if (maxAge > 0) {
                    builder.addHeader("Cache-Control", "max-age=${maxAge}")
                }
            }
            return builder.build()
        }

        /**
         * Empty bodies count as 1 so every entry still takes space in the memory cache.
         */
        fun size(): Int {
            val itemSize = responseBody.size
            return if (itemSize <= 0) {
                1
            } else {
                itemSize
            }
        }
    }

    /**
     * The three sources are tried in order: memory, then disk, then network. Each step runs only
     * when the one before it returned null.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // One stopwatch is shared by the steps. Each step restarts it, so each log line shows only
        // that step's time.
        val stopwatch = Stopwatch.start()
        // 加載内存中的数据
        var response = getMemoryCacheResponse(request, stopwatch)
        // 加載磁盘中的数据
        if (response == null) {
            response = getDiskCacheResponse(chain, stopwatch)
        }
        // 加載服務器的数据
        if (response == null) {
            response = getRemoteResponse(chain, stopwatch)
        }
        return response
    }
}
