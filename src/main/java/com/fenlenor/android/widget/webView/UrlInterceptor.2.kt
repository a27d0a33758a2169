package com.fenlenor.android.widget.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebView

interface UrlInterceptor {
    object AndroidUrlInterceptor : UrlInterceptor {
        private val schemeArray = arrayOf("tel", "sms", "smsto", "mms", "mmsto", "mailto")

        override fun intercept(webView: WebView, url: Uri, headers: Map<String, String>): Boolean {
            // Only these schemes go to the system. Any other URL returns false and the WebView
            // keeps it.
            if (schemeArray.contains(url.scheme)) {
                val intent = Intent(Intent.ACTION_VIEW, url).apply {
                    // NEW_TASK lets startActivity work when the WebView's context is not an
                    // Activity.
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                webView.context.startActivity(intent)
                return true
            }
            return false
        }
    }

    fun intercept(webView: WebView, url: Uri, headers: Map<String, String>): Boolean
}
