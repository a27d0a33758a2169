package com.fenlenor.android.widget.webview

import android.webkit.WebResourceResponse

/**
 * Return a response to serve it in place of the network, or null to load normally.
 */
interface RequestInterceptor {
    fun request(url: String, headers: Map<String, String>): WebResourceResponse?
}
