package com.fenlenor.android.widget.webview

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.fenlenor.android.widget.webview.clientChain.WebViewClientChain
import com.fenlenor.log.Logger
import kotlin.text.Regex

class RequestFilterInterceptor : WebViewClientChain() {
    private val blackList = mutableListOf<Regex>()
    private val whiteList = mutableListOf<Regex>()

    fun addBlackList(rule: Regex): RequestFilterInterceptor {
        blackList.add(rule)
        return this
    }

    fun addBlackList(rule: String): RequestFilterInterceptor = addBlackList(Regex(rule))

    fun addWhiteList(rule: Regex): RequestFilterInterceptor {
        whiteList.add(rule)
        return this
    }

    fun addWhiteList(rule: String): RequestFilterInterceptor = addWhiteList(Regex(rule))


    /**
     * The whitelist wins: a URL matching any whitelist pattern is never blocked, even if a
     * blacklist pattern also matches. Patterns may match anywhere in the URL.
     */
    private fun isBlock(url: String): Boolean {
        val inWhite = whiteList.any { it.containsMatchIn(url) }
        if (inWhite) return false
        val inBlack = blackList.any { it.containsMatchIn(url) }
        if (inBlack) {
            Logger.e("block url -> $url")
        }
        return inBlack
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (isBlock(url)) {
            // Stops the whole page load, and the rest of the chain never sees onPageStarted for
            // it.
            view.stopLoading()
            return
        }
        super.onPageStarted(view, url, favicon)
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        if (isBlock(url)) {
            // An empty response with no MIME type or data replaces the request, so WebView does
            // not fetch it.
            return WebResourceResponse(null, null, null)
        }
        return super.shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        if (isBlock(request.url.toString())) {
            return WebResourceResponse(null, null, null)
        }
        return super.shouldInterceptRequest(view, request)
    }
}
