/*
 * Lets a hook take over a WebView navigation by returning true. AndroidUrlInterceptor takes phone,
 * message and mail schemes and hands them to another app.
 */
package com.fenlenor.android.widget.webView

import android.content.Intent
import android.net.Uri
import android.webkit.WebView

/**
 * URL 跳转拦截
 */
interface UrlInterceptor {

    fun intercept(webView: WebView, url: Uri, headers: Map<String, String>): Boolean

    object AndroidUrlInterceptor : UrlInterceptor {

        private val schemeArray = arrayOf("tel", "sms", "smsto", "mms", "mmsto", "mailto")

        override fun intercept(webView: WebView, url: Uri, headers: Map<String, String>): Boolean {
            val shouldOverrideUrlLoading = schemeArray.contains(url.scheme)
            if (shouldOverrideUrlLoading) {
                val intent = Intent(Intent.ACTION_VIEW, url)
                // NEW_TASK lets startActivity work from a context that is not an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    webView.context.startActivity(intent)
                } catch (e: Exception) {
                    // When no app can handle the URL, the error is only printed and the method
                    // still returns true.
                    e.printStackTrace()
                }
            }
            return shouldOverrideUrlLoading
        }
    }
}
