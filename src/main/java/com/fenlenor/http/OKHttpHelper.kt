/*
 * Wraps OkHttp in a singleton that holds one shared client and a base URL, with extensions for
 * calls, responses and TLS. configuration() copies the current client into a builder and lets the
 * caller change it; build() then swaps in the new client and base URL. get, post, put, delete,
 * head and patch each start a Request builder. Its params, headers and body become an
 * okhttp3.Request only when createOkHttpRequest runs, and execute or await then sends it, either
 * blocking or suspending. Per-request timeouts derive a client from the shared one with
 * newBuilder, so it shares the dispatcher that cancelAll walks.
 */
package com.fenlenor.http

import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.ResponseBody
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object OKHttpHelper {
    /**
     * Shared client that every Request reads when it executes, and that Configuration.build
     * replaces wholesale. Its defaults are 3 s to connect and 5 s to read and write.
     */
    private var okHttpClient: OkHttpClient =
            OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).build()
    /**
     * Starting URL for request builders called without an argument; it stays empty until
     * configuration sets it.
     */
    private var baseUrl = ""
    /**
     * Method codes carried in Request.method, which createOkHttpRequest maps to the matching
     * OkHttp builder calls.
     */
    private const val GET = 0
    private const val POST = 1
    private const val PUT = 2
    private const val HEAD = 3
    private const val DELETE = 4
    private const val PATCH = 5

    /**
     * Fluent holder seeded with the current base URL and a builder copied from the current client.
     * Each setter returns the holder so a configuration block can chain calls, and nothing takes
     * effect until build().
     */
    class Configuration(private var baseUrl: String, private val clientBuilder: OkHttpClient.Builder) {

        /**
         * 域名
         * @param url
         * @return
         */
        fun baseUrl(url: String): Configuration {
            this.baseUrl = url
            return this
        }

        /**
         * 链接超时时间
         * @param timeout
         * @param unit
         * @return
         */
        fun connectTimeout(timeout: Long, unit: TimeUnit): Configuration {
            this.clientBuilder.connectTimeout(timeout, unit)
            return this
        }

        /**
         * 读取超时时间
         * @param timeout
         * @param unit
         * @return
         */
        fun readTimeout(timeout: Long, unit: TimeUnit): Configuration {
            this.clientBuilder.readTimeout(timeout, unit)
            return this
        }

        /**
         * 写超时时间
         * @param timeout
         * @param unit
         * @return
         */
        fun writeTimeout(timeout: Long, unit: TimeUnit): Configuration {
            this.clientBuilder.writeTimeout(timeout, unit)
            return this
        }

        /**
         * app拦截器
         * @param interceptor
         * @return
         */
        fun addInterceptor(interceptor: Interceptor): Configuration {
            this.clientBuilder.addInterceptor(interceptor)
            return this
        }

        /**
         * 删除拦截器
         * @param interceptor
         * @return
         */
        fun removeInterceptor(interceptor: Interceptor): Configuration {
            // Removes the interceptor from the builder's mutable list by equality, so only an
            // instance equal to one added earlier is taken out.
            this.clientBuilder.interceptors().remove(interceptor)
            return this
        }

        /**
         * 网络拦截器
         * @param interceptor
         * @return
         */
        fun addNetworkInterceptor(interceptor: Interceptor): Configuration {
            this.clientBuilder.addNetworkInterceptor(interceptor)
            return this
        }

        /**
         * 删除拦截器
         * @param interceptor
         * @return
         */
        fun removeNetworkInterceptor(interceptor: Interceptor): Configuration {
            this.clientBuilder.networkInterceptors().remove(interceptor)
            return this
        }

        /**
         * Cookie存储器
         * @param cookieJar
         * @return
         */
        fun cookieJar(cookieJar: CookieJar): Configuration {
            this.clientBuilder.cookieJar(cookieJar)
            return this
        }

        /**
         * 默认cookie保存实现
         * @return
         */
        fun defaultCookieJar(): Configuration {
            // Cookies are keyed by domain, path and name, so a new one replaces the old. They are
            // sent to every URL that they match (domain, path and secure), until they expire. The
            // map lives in memory only.
            val cookieStore = mutableMapOf<String, Cookie>()
            this.clientBuilder.cookieJar(object : CookieJar {
                override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                    // Key example: domain "a.b", path "/" and name "sid" give "a.b/;sid", so a
                    // second sid for the same domain and path overwrites the first. The lock is
                    // there because OkHttp can call the jar from several threads.
                    synchronized(cookieStore) { cookies.forEach { cookieStore["${it.domain}${it.path};${it.name}"] = it } }
                }

                override fun loadForRequest(url: HttpUrl): List<Cookie> {
                    return synchronized(cookieStore) {
                        // Expired cookies are skipped when reading but stay in the map.
                        cookieStore.values.filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
                    }
                }

            })
            return this
        }

        /**
         * 无cookie
         * @return
         */
        fun noCookies(): Configuration {
            // NO_COOKIES neither stores nor sends cookies.
            return cookieJar(CookieJar.NO_COOKIES)
        }

        /**
         * 缓存
         * @param cache
         * @return
         */
        fun cache(cache: Cache): Configuration {
            this.clientBuilder.cache(cache)
            return this
        }

        /**
         * 连接池管理器
         * @param pool
         * @return
         */
        fun connectionPool(pool: ConnectionPool): Configuration {
            this.clientBuilder.connectionPool(pool)
            return this
        }

        /**
         * 请求分发器
         * @param dispatcher
         * @return
         */
        fun dispatcher(dispatcher: Dispatcher): Configuration {
            this.clientBuilder.dispatcher(dispatcher)
            return this
        }

        /**
         * Writes the base URL back to the helper and replaces the shared client. Request objects
         * already created keep the base URL they copied.
         */
        internal fun build() {
            OKHttpHelper.baseUrl = baseUrl
            okHttpClient = clientBuilder.build()
        }
    }


    fun baseUrl(): String = baseUrl

    /**
     * Each call starts from the current client and base URL, so earlier settings carry over unless
     * changed. For example, two calls that each add an interceptor leave both in place.
     */
    fun configuration(body: Configuration.() -> Unit) {
        Configuration(baseUrl, okHttpClient.newBuilder()).apply(body).build()
    }

    /**
     * With no argument, the request starts at the configured base URL, and path() then appends to
     * it.
     */
    fun get(url: String = baseUrl) = Request(okHttpClient, url, GET)
    fun post(url: String = baseUrl) = Request(okHttpClient, url, POST)
    fun put(url: String = baseUrl) = Request(okHttpClient, url, PUT)
    fun delete(url: String = baseUrl) = Request(okHttpClient, url, DELETE)
    fun head(url: String = baseUrl) = Request(okHttpClient, url, HEAD)
    fun patch(url: String = baseUrl) = Request(okHttpClient, url, PATCH)

    class Request(private val client: OkHttpClient, private val baseUrl: String, val method: Int) {
        // Starts as the base URL and is replaced by path() or url().
        private var url: String = baseUrl
        // Kept as a map, so a second addHeader with the same name replaces the value, and only one
        // value per name reaches the request.
        private val headers: MutableMap<String, String> = mutableMapOf()
        // Keeps insertion order and duplicate names. createOkHttpRequest turns the values into
        // query text, form fields or multipart parts.
        private val params: MutableList<Pair<String, Any>> = mutableListOf()
        // When set, this body is sent instead of one built from params. GET and HEAD still put
        // params in the query.
        private var requestBody: RequestBody? = null
        // Per-request timeouts in milliseconds, where 0 means keep the client's value.
        private var connectTimeout: Long = 0
        private var readTimeout: Long = 0
        private var writeTimeout: Long = 0
        private var cacheControl: CacheControl? = null

        fun path(path: String): Request {
            // Joins with exactly one slash: base "a/" with path "/b" gives "a/b", and so do "a"
            // and "b". It is always relative to the base, not to an earlier path() or url().
            url = baseUrl.removeSuffix("/") + "/" + path.removePrefix("/")
            return this
        }

        // Replaces the whole URL and ignores the base.
        fun url(url: String): Request {
            this.url = url
            return this
        }

        fun cacheControl(cacheControl: CacheControl): Request {
            this.cacheControl = cacheControl
            return this
        }


        fun addHeader(name: String, value: String): Request {
            headers[name] = value
            return this
        }

        fun removeHeader(name: String): Request {
            headers.remove(name)
            return this
        }

        // File, ByteArray, ByteString and RequestBody values make the body multipart, and any
        // other value is sent as its string form.
        fun addParam(name: String, value: Any): Request {
            params.add(name to value)
            return this
        }

        // The blank name makes requestBody() add this body as a bare multipart part with no field
        // name.
        fun addParam(reqBody: RequestBody): Request = addParam("", reqBody)

        // Also uses a blank name, so the file is added as a bare part and its file name becomes
        // neither a field nor a filename in the body.
        fun addParam(file: File): Request = addParam("", file)

        fun addParam(bytes: ByteArray): Request = addParam("", bytes)

        fun addParam(byteString: ByteString): Request = addParam("", byteString)

        fun removeParam(name: String): Request {
            // Removes every entry with that name, not just the first.
            params.removeAll { it.first == name }
            return this
        }

        // Takes precedence over params when the body is chosen.
        fun requestBody(reqBody: RequestBody): Request {
            this.requestBody = reqBody
            return this
        }

        fun connectTimeout(timeout: Long, unit: TimeUnit): Request {
            // Stored in milliseconds; for example, 2 SECONDS becomes 2000.
            this.connectTimeout = unit.toMillis(timeout)
            return this
        }

        fun readTimeout(timeout: Long, unit: TimeUnit): Request {
            this.readTimeout = unit.toMillis(timeout)
            return this
        }

        fun writeTimeout(timeout: Long, unit: TimeUnit): Request {
            this.writeTimeout = unit.toMillis(timeout)
            return this
        }

        fun createOkHttpRequest(): okhttp3.Request {
            // For GET and HEAD, params go into the query string and are URI-encoded by Uri.Builder.
            // Other methods send them as the body.
            val url = if (method == GET || method == HEAD) Uri.parse(url).buildUpon().run {
                params.forEach {
                    appendQueryParameter(it.first,"${it.second}")
                }
                build()
            }.toString() else {
                url
            }
            // Uses the explicit body first, then one built from params, and null when there are
            // neither.
            val requestBody = this.requestBody ?: if (params.isEmpty()) null else params.requestBody()
            return okhttp3.Request.Builder().url(url).apply {
                when (method) {
                    GET -> {
                        get()
                    }
                    // POST, PUT and PATCH need a body and throw NullPointerException when neither
                    // requestBody() nor params gave one. DELETE passes whatever it has, including
                    // null.
                    POST -> {
                        post(
                                requestBody
                                        ?: throw NullPointerException("RequestBody == null")
                        )
                    }
                    PUT -> {
                        put(
                                requestBody
                                        ?: throw NullPointerException("RequestBody == null")
                        )
                    }
                    HEAD -> {
                        head()
                    }
                    DELETE -> {
                        delete(requestBody)
                    }
                    PATCH -> {
                        patch(
                                requestBody
                                        ?: throw NullPointerException("RequestBody == null")
                        )
                    }
                }
                // Headers are added once per name from the map, after the method is set.
                headers.forEach {
                    addHeader(it.key, it.value)
                }
                // Set only when cacheControl() was called on this request.
                cacheControl?.let {
                    cacheControl(it)
                }
            }.build()
        }

        // Uses the shared client when no per-request timeout was set or all three equal its
        // values. Otherwise it builds a copy with the set values and fills the rest from the
        // shared client. Example: readTimeout(10, SECONDS) alone on the default client gives 3000
        // connect, 10000 read and 5000 write.
        private inline fun <R> okhttpClientExecute(body: (OkHttpClient) -> R): R {
            return body(if (connectTimeout <= 0 && readTimeout <= 0 && writeTimeout <= 0
                    || (connectTimeout == okHttpClient.connectTimeoutMillis.toLong() && readTimeout == okHttpClient.readTimeoutMillis.toLong() && writeTimeout == okHttpClient.writeTimeoutMillis.toLong())) okHttpClient else {
                okHttpClient.newBuilder().connectTimeout(if (connectTimeout > 0) connectTimeout else okHttpClient.connectTimeoutMillis.toLong(), TimeUnit.MILLISECONDS).readTimeout(if (readTimeout > 0) readTimeout else okHttpClient.readTimeoutMillis.toLong(), TimeUnit.MILLISECONDS).writeTimeout(if (writeTimeout > 0) writeTimeout else okHttpClient.writeTimeoutMillis.toLong(), TimeUnit.MILLISECONDS).build()
            })
        }

        // Blocks the calling thread until headers arrive and throws IOException on network failure
        // or cancellation. The caller must close the Response.
        @Throws(IOException::class)
        fun execute(): Response = okhttpClientExecute { it.newCall(createOkHttpRequest()).execute() }

        // Suspends through Call.await below, so cancelling the coroutine cancels the call.
        suspend fun await(): Response = okhttpClientExecute { it.newCall(createOkHttpRequest()).await() }

    }

    /**
     * 多文件构建RequestBody
     * @return
     */
    private fun List<Pair<String, Any>>.requestBody(): RequestBody {
        // Builds a multipart body when at least one value is a file, body, byte array or byte
        // string, and a URL-encoded form otherwise.
        if (this.isNotEmpty() && this.any {
                    it.second is File || it.second is RequestBody || it.second is ByteArray || it.second is ByteString
                }) {
            val multiBuilder = MultipartBody.Builder()
            map {
                val key = it.first
                val value = it.second
                when {
                    // The content type is guessed from the file name through URLConnection's map,
                    // and an unknown extension falls back to application/octet-stream.
                    value is File -> Triple(
                            key,
                            value.name,
                            value.asRequestBody(
                                    (URLConnection.getFileNameMap().getContentTypeFor(value.name)
                                            ?: "application/octet-stream")
                                            .toMediaTypeOrNull()
                            )
                    )
                    // Byte arrays and byte strings carry no file name and are sent as
                    // application/octet-stream.
                    value is ByteArray -> Triple(
                            key,
                            null,
                            value.toRequestBody(
                                    "application/octet-stream".toMediaTypeOrNull(), 0, value.size
                            )
                    )
                    value is ByteString -> Triple(
                            key,
                            null,
                            value.toRequestBody("application/octet-stream".toMediaTypeOrNull())
                    )
                    else -> Triple(key, null, value)
                }
            }.forEach {
                val fieldName = it.first
                val fileName = it.second
                when (val value = it.third) {
                    is RequestBody -> {
                        // A named body becomes a form-data part, with a filename when it came from
                        // a File. A blank name adds the body alone as a part with no
                        // Content-Disposition.
                        if (fieldName.isNotBlank()) {
                            multiBuilder.addFormDataPart(fieldName, fileName, value)
                        } else {
                            multiBuilder.addPart(value)
                        }
                    }
                    else -> {
                        // Plain values become text fields through a string template, so 5 is sent
                        // as "5".
                        multiBuilder.addFormDataPart(fieldName, "$value")
                    }
                }
            }
            return multiBuilder.build()
        } else {
            // addEncoded treats names and values as already percent-encoded, so "%20" stays "%20"
            // instead of becoming "%2520".
            return FormBody.Builder().apply { forEach { addEncoded(it.first, "${it.second}") } }.build()
        }
    }

    /**
     * 注销所有请求
     */
    fun cancelAll() {
        // Delegates to the extension on the current shared client. Clients derived for per-request
        // timeouts share its dispatcher, so their calls are cancelled too.
        okHttpClient.cancelAll()
    }

    @Throws(
            IOException::class,
            KeyManagementException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            CertificateException::class
    )
    /**
     * Builds a trust store that holds only the given certificates, under aliases "0", "1" and so
     * on in argument order. It returns the socket factory together with the trust manager, as
     * OkHttp's sslSocketFactory needs both.
     */
    fun createSSLSocketFactory(vararg certificates: InputStream): Pair<SSLSocketFactory, X509TrustManager> {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // load(null) initialises an empty in-memory store, which setCertificateEntry requires.
        keyStore.load(null)
        certificates.forEachIndexed { i, inputStream ->
            keyStore.setCertificateEntry(i.toString(), certificateFactory.generateCertificate(inputStream))
        }
        val sslContext = SSLContext.getInstance("TLS")

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)

        val trustManagers = trustManagerFactory.trustManagers
        // Throws IllegalStateException when the first trust manager is not an X509TrustManager.
        check(trustManagers[0] is X509TrustManager) {
            "Unexpected default trust managers:${trustManagerFactory.trustManagers}"
        }
        val trustManager = trustManagers[0] as X509TrustManager
        sslContext.init(null, arrayOf(trustManager), SecureRandom())

        return sslContext.socketFactory to trustManager
    }

}

/**
 * Reads parameters back from a built request. GET gives the query pairs, POST gives fields only
 * when the body is a FormBody, and every other case gives an empty list.
 */
internal fun Request.params(): List<Pair<String, String>> {
    return when (method) {
        "GET" -> {
            val queryParameterNames = url.queryParameterNames
            if (queryParameterNames.isNotEmpty()) queryParameterNames.map { key ->
                val value = url.queryParameter(key) ?: ""
                key to value
            } else {
                listOf()
            }
        }
        "POST" -> {
            val formBody = body
            if (formBody is FormBody) {
                val paramsList = mutableListOf<Pair<String, String>>()
                for (i in 0 until formBody.size) {
                    // Names and values stay percent-encoded, so "a%20b" is returned as it is.
                    paramsList.add(formBody.encodedName(i) to formBody.encodedValue(i))
                }
                paramsList
            } else {
                listOf()
            }
        }
        else -> listOf()
    }
}

/**
 * Returns a response with a copied body that can be read separately from the original. A response
 * without a body is returned as it is.
 */
fun Response.clone(): Response {
    val body = this.body
    if (body != null) {
        val source = body.source()
        // Reads the source until it is exhausted, so the whole body is held in memory.
        source.request(Long.MAX_VALUE)
        val buffer = source.buffer
        // The whole body is buffered first; cloning the Okio buffer copies it and leaves the
        // original body unread, so both responses can still be consumed.
        val clonedBody = buffer.clone()
        val responseBuilder = newBuilder()
        // Uses the clone's size as the content length of the new body.
        val newResponseBody = ResponseBody.create(body.contentType(), clonedBody.size, clonedBody)
        return responseBuilder.body(newResponseBody).build()
    }
    return this
}



/** 取消指定请求 */
fun OkHttpClient.cancel(tag: String) {
    // Gathers queued and running calls, and matches only those whose request tag equals the given
    // string and that are not cancelled yet.
    dispatcher.queuedCalls()
        .plus(dispatcher.runningCalls())
        .filter { it.request().tag() == tag && !it.isCanceled() }
        .forEach {
            it.cancel()
        }
}

/** 取消所有请求 */
fun OkHttpClient.cancelAll() {
    // Cancels every queued and running call on this client's dispatcher, whatever its tag.
    dispatcher.queuedCalls().plus(dispatcher.runningCalls()).forEach { it.cancel() }
}



@Throws(
    IOException::class,
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    CertificateException::class
)
/**
 * Returns a new client that trusts only the given certificates and leaves the receiver unchanged.
 */
fun OkHttpClient.setSSLSocketFactory(vararg certificates: InputStream): OkHttpClient {
    val (factory, trustManager) = OKHttpHelper.createSSLSocketFactory(*certificates)
    return newBuilder()
        .sslSocketFactory(factory, trustManager)
        .build()
}

/** 挂起协程等待请求响应 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        // Any IOException from the call is rethrown at the suspension point.
        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }

        // The caller owns the response and must close it.
        override fun onResponse(call: Call, response: Response) {
            cont.resume(response)
        }
    })
    cont.invokeOnCancellation {     //挂起协程一旦被取消，立即取消请求
        if (!isCanceled()) cancel()
    }
}
