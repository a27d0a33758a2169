package com.fenlenor.android.widget.webView

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Answers a page's `<input type="file">`. Returning true means the chooser has taken
 * filePathCallback and calls it exactly once.
 */
interface FileChooser {

    fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean
}
