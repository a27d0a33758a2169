/*
 * Supplies a replacement WebView response for a URL and its headers, or null.
 */
package com.fenlenor.android.widget.webView

import android.webkit.WebResourceResponse

/**
 * 请求拦截
 */
interface RequestInterceptor {

    fun request(url: String, headers: Map<String, String>): WebResourceResponse?

}
