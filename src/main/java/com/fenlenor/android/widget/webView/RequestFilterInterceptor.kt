/*
 * Blocks WebView loads whose URL matches a blacklist pattern, unless the URL also matches a
 * whitelist pattern. A blocked page start is stopped, and a blocked resource request gets an empty
 * response. Everything else passes on to the rest of the chain.
 */
package com.fenlenor.android.widget.webView

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.fenlenor.android.widget.webView.clientChain.WebViewClientChain
import com.fenlenor.log.Logger
import kotlin.text.Regex

class RequestFilterInterceptor : WebViewClientChain() {

    private val blackList = mutableListOf<Regex>()
    private val whiteList = mutableListOf<Regex>()

    /**
     * The string is compiled with toRegex(), so an invalid pattern throws here and not while
     * filtering.
     */
    fun addBlackList(rule: String) = addBlackList(rule.toRegex())

    fun addBlackList(rule: Regex): RequestFilterInterceptor {
        blackList.add(rule)
        return this
    }

    fun addWhiteList(rule: String) = addWhiteList(rule.toRegex())

    fun addWhiteList(rule: Regex): RequestFilterInterceptor {
        whiteList.add(rule)
        return this
    }

    private fun isBlock(url: String): Boolean {
        var isWhite = false
        for (it in whiteList) {
            if (isWhite) {
                continue
            }
            isWhite = it.containsMatchIn(url)
        }
        if (isWhite) {
            return false
        }

        var isBlack = false
        for (it in blackList) {
            if (isBlack) {
                continue
            }
            isBlack = it.containsMatchIn(url)
        }
        if (isBlack) {
            Logger.e("block url -> $url")
        }
        return isBlack
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (isBlock(url)) {
            // super is not called, so handlers further down the chain never see this page start.
            view.stopLoading()
        } else {
            super.onPageStarted(view, url, favicon)
        }
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        val isBlock = isBlock(url)
        return if (isBlock) {
            // This response stands in for the real load, with no MIME type, encoding or body, and
            // the rest of the chain is not consulted.
            WebResourceResponse(null, null, null)
        } else {
            super.shouldInterceptRequest(view, url)
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        val isBlock = isBlock(url)
        return if (isBlock) {
            WebResourceResponse(null, null, null)
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }

}
