/*
 * Lets one RequestInterceptor supply responses for WebView resource requests and falls back to the
 * rest of the chain when it returns null. It also tears down the WebView when its render process
 * dies. Setting an interceptor replaces any earlier one.
 */
package com.fenlenor.android.widget.webView

import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.fenlenor.android.widget.webView.clientChain.WebViewClientChain

class RequestInterceptWebViewClientChain : WebViewClientChain() {

    private var requestInterceptor: RequestInterceptor? = null

    fun setRequestInterceptor(requestInterceptor: RequestInterceptor) {
        this.requestInterceptor = requestInterceptor
    }

    fun removeRequestInterceptor() {
        this.requestInterceptor = null
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        if (requestInterceptor != null) {
            // The URL-only callback carries no headers or method, so an empty map is passed and no
            // GET check is made.
            val response: WebResourceResponse? = requestInterceptor?.request(url, mapOf())
            if (response != null) {
                return response
            }
        }

        return super.shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Only GET requests reach the interceptor; POST and all other methods go straight to
        // super.
        if (request.method != "GET") {
            return super.shouldInterceptRequest(view, request)
        }

        if (requestInterceptor != null) {
            val response: WebResourceResponse? = requestInterceptor?.request(request.url.toString(), request.requestHeaders)
            if (response != null) {
                return response
            }
        }

        return super.shouldInterceptRequest(view, request)
    }

    /**
     * 渲染进程退出时，从父布局移除并销毁 WebView
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        (view.parent as? ViewGroup)?.removeView(view)
        // The WebView must not be used after destroy(). Returning true reports the crash as
        // handled, so the system does not terminate the app.
        view.destroy()
        return true
    }

}
