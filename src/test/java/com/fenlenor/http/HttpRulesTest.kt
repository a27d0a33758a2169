package com.fenlenor.http

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The request rewriting and the cookie jar of fenlenor's http helpers, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class HttpRulesTest {

    private lateinit var server: HttpServer
    private val seen = mutableListOf<Triple<String, String, String>>()
    private val url get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            synchronized(seen) { seen += Triple("${exchange.requestMethod} ${exchange.requestURI}", exchange.requestHeaders.getFirst("Content-Type") ?: exchange.requestHeaders.getFirst("Cookie") ?: "", body) }
            if (exchange.requestURI.path == "/login") exchange.responseHeaders.add("Set-Cookie", "sid=42; Path=/")
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun send(interceptor: RequestModifyInterceptor, request: Request.Builder) =
        OkHttpClient.Builder().addInterceptor(interceptor).build().newCall(request.build()).execute().close()

    @Test
    fun queuedParamsAreAddedWithoutLosingWhatTheRequestCarries() {
        val interceptor = RequestModifyInterceptor().addParam("token", "t")

        send(interceptor, Request.Builder().url("$url/list?a=1&a=2"))
        send(interceptor, Request.Builder().url("$url/ping?a=1").head())
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("kind", "photo")
            .addFormDataPart("file", "a.png", "png".toRequestBody("image/png".toMediaType())).build()
        send(interceptor, Request.Builder().url("$url/upload").post(upload))
        send(RequestModifyInterceptor().removeParam("x"), Request.Builder().url("$url/form").post(FormBody.Builder().add("x", "1").build()))

        assertEquals("GET /list?a=1&a=2&token=t", seen[0].first)
        assertEquals("HEAD /ping?a=1&token=t", seen[1].first)
        val (_, type, body) = seen[2]
        assertTrue(type, type.startsWith("multipart/form-data"))
        for (part in listOf("name=\"kind\"", "name=\"file\"; filename=\"a.png\"", "name=\"token\"")) {
            assertTrue(body, body.contains("Content-Disposition: form-data; $part\r\n"))
        }
        assertEquals(Triple("POST /form", "application/x-www-form-urlencoded", ""), seen[3])
    }

    @Test
    fun theDefaultCookieJarSendsALoginCookieToTheOtherPathsOfItsHost() {
        OKHttpHelper.configuration { defaultCookieJar() }
        try {
            OKHttpHelper.get("$url/login").execute().close()
            OKHttpHelper.get("$url/profile").execute().close()
        } finally {
            OKHttpHelper.configuration { noCookies() }
        }

        assertEquals("GET /profile" to "sid=42", seen[1].first to seen[1].second)
    }
}
