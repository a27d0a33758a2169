package com.fenlenor.android.widget.webview

import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.fenlenor.android.widget.webview.clientChain.WebViewClientChain

class RequestInterceptWebViewClientChain : WebViewClientChain() {
    private var requestInterceptor: RequestInterceptor? = null

    fun setRequestInterceptor(requestInterceptor: RequestInterceptor) {
        this.requestInterceptor = requestInterceptor
    }

    fun removeRequestInterceptor() {
        this.requestInterceptor = null
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        // This callback carries no headers, so the interceptor gets an empty map. A non-null
        // result is returned without going further down the chain.
        requestInterceptor?.request(url, headers = emptyMap())?.also { return it }
        return super.shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Only GET requests reach the interceptor; other methods pass straight down the chain.
        if (request.method != "GET") return super.shouldInterceptRequest(view, request)
        requestInterceptor?.request(request.url.toString(), request.requestHeaders)
            ?.also { return it }
        return super.shouldInterceptRequest(view, request)
    }


    /**
     * 渲染进程退出时，从父布局移除并销毁 WebView
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
        // Returning true tells WebView the crash was handled so the app is not killed. The view
        // must not be used after destroy().
        return true
    }


}
