package com.fenlenor.android.widget.webView

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.fenlenor.android.Disposable
import com.fenlenor.android.widget.webView.clientChain.WebViewClientChain

/**
 * Tells the [OnPageLoadingListener]s when a page starts, finishes or fails to load. Only an error
 * of the main frame counts as a failed page.
 */
class PageLoadingWebViewClientChain : WebViewClientChain() {

    private val listeners: MutableList<OnPageLoadingListener> = mutableListOf()

    fun addOnPageLoadingListener(listener: OnPageLoadingListener): Disposable {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
        return Disposable.fromAction { removeOnPageLoadingListener(listener) }
    }

    fun removeOnPageLoadingListener(listener: OnPageLoadingListener) {
        listeners.remove(listener)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        listeners.toList().forEach { it.onPageStarted(url) }
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        listeners.toList().forEach { it.onPageFinished(url) }
        super.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            listeners.toList().forEach { it.onPageFailed(request.url.toString(), error.errorCode, error.description) }
        }
        super.onReceivedError(view, request, error)
    }
}
