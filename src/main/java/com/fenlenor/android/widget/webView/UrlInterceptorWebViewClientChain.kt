/*
 * Asks a list of UrlInterceptors, in the order they were added, whether to take over a navigation.
 * When none does, the decision goes to the rest of the chain. addUrlInterceptor ignores duplicates
 * and returns a Disposable whose dispose() removes that interceptor.
 */
package com.fenlenor.android.widget.webView

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.fenlenor.android.Disposable
import com.fenlenor.android.widget.webView.clientChain.WebViewClientChain

class UrlInterceptorWebViewClientChain : WebViewClientChain() {

    private val interceptors: MutableList<UrlInterceptor> = mutableListOf()

    fun addUrlInterceptor(interceptor: UrlInterceptor): Disposable {
        if (!interceptors.contains(interceptor)) {
            interceptors.add(interceptor)
        }
        return object : Disposable {

            /**
             * This also reports true after removeInterceptor. The list holds an instance only
             * once, so one dispose() ends every Disposable for that instance.
             */
            override fun isDisposed(): Boolean = !interceptors.contains(interceptor)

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
        val shouldOverrideUrlLoadingUri = Uri.parse(url)
        var shouldOverrideUrlLoading: Boolean?

        shouldOverrideUrlLoading = interceptors.fold(false) { result, interceptor -> result || interceptor.intercept(view, shouldOverrideUrlLoadingUri, mapOf()) }
        // The || in the fold stops calling interceptors after the first true. With A false and B
        // true, C is skipped and true is returned without calling super. A false result becomes
        // null so the elvis falls through to super.
        shouldOverrideUrlLoading = if (shouldOverrideUrlLoading == false) null else shouldOverrideUrlLoading
        return shouldOverrideUrlLoading ?: super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Same logic, but it passes the request's headers, or an empty map when they are null.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        var shouldOverrideUrlLoading: Boolean?

        shouldOverrideUrlLoading = interceptors.fold(false) { result, interceptor ->
            result || interceptor.intercept(view, request.url, request.requestHeaders ?: mapOf())
        }
        shouldOverrideUrlLoading = if (shouldOverrideUrlLoading == false) null else shouldOverrideUrlLoading
        return shouldOverrideUrlLoading ?: super.shouldOverrideUrlLoading(view, request)
    }

}
