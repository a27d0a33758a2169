package com.fenlenor.android.widget.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.fenlenor.android.Disposable
import com.fenlenor.android.widget.webview.clientChain.WebViewClientChain

class UrlInterceptorWebViewClientChain : WebViewClientChain() {

    private val interceptors = mutableListOf<UrlInterceptor>()

    /**
     * Adding the same interceptor twice keeps one entry. The handle reports disposed once the
     * entry is gone by any path.
     */
    fun addUrlInterceptor(interceptor: UrlInterceptor): Disposable {
        if (!interceptors.contains(interceptor)) {
            interceptors.add(interceptor)
        }
        return object : Disposable {
            override val isDisposed: Boolean
                get() = interceptors.contains(interceptor).not()

            override fun dispose() {
                if (interceptors.contains(interceptor)) {
                    interceptors.remove(interceptor)
                }
            }
        }
    }

    fun removeInterceptor(interceptor: UrlInterceptor) {
        if (interceptors.contains(interceptor)) {
            interceptors.remove(interceptor)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        // Interceptors run in the order they were added. Because of ||, the ones after the first
        // true are never called.
        interceptors.fold(false) { result, item ->
            result || item.intercept(view, uri, emptyMap())
        }.also {
            if (it) return it
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

        // requestHeaders may be null here, so an empty map is passed instead.
        interceptors.fold(false) { result, item ->
            result || item.intercept(
                view,
                request.url,
                request.requestHeaders ?: emptyMap()
            )
        }.also {
            if (it) return it
        }
        return super.shouldOverrideUrlLoading(view, request)
    }
}
