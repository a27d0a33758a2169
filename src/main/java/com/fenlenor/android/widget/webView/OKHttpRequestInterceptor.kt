package com.fenlenor.android.widget.webView

import android.webkit.WebResourceResponse
import com.fenlenor.log.Logger
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads the WebView's http(s) requests through [client], so its cache rules apply. Any other URL,
 * or a request that fails, returns null and the WebView loads it itself.
 */
class OKHttpRequestInterceptor(private val client: OkHttpClient) : RequestInterceptor {

    override fun request(url: String, headers: Map<String, String>): WebResourceResponse? {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return null
        }
        return try {
            val builder = Request.Builder().url(url)
            headers.forEach { (name, value) -> builder.header(name, value) }
            val response = client.newCall(builder.build()).execute()
            val body = response.body ?: return null
            val contentType = body.contentType()
            val mimeType = contentType?.let { "${it.type}/${it.subtype}" } ?: "text/html"
            val responseHeaders = response.headers.toMultimap().mapValues { it.value.joinToString(",") }
            WebResourceResponse(
                mimeType,
                contentType?.charset()?.name(),
                response.code,
                response.message.ifBlank { "OK" },
                responseHeaders,
                body.byteStream()
            )
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    }
}
