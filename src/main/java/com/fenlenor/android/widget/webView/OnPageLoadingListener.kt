/*
 * Callbacks that report when a page load starts, finishes or fails.
 */
package com.fenlenor.android.widget.webView

interface OnPageLoadingListener {

    fun onPageStarted(url: String)

    fun onPageFinished(url: String)

    fun onPageFailed(url: String, code: Int, description: CharSequence)

}
