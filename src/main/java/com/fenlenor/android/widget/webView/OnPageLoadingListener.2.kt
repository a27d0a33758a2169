package com.fenlenor.android.widget.webview

/**
 * Callbacks for a page load. A failure carries the error code and description.
 */
interface OnPageLoadingListener {
    fun onPageStarted(url: String)

    fun onPageFinished(url: String)

    fun onPageFailed(url: String, code: Int, description: CharSequence)
}
