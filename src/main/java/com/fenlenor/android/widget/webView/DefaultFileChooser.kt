package com.fenlenor.android.widget.webView

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.Callback
import com.fenlenor.android.Disposable
import com.fenlenor.android.StartActivityResult
import com.fenlenor.android.startActivityResult
import com.fenlenor.android.widget.webView.clientChain.WebChromeClientChain

/**
 * Opens the system picker that the page's file input asks for and hands the chosen files back;
 * a cancelled pick answers null.
 */
class DefaultFileChooser(
    private val launch: (Intent, Callback<StartActivityResult<Intent>>) -> Disposable
) : FileChooser {

    constructor(fragment: Fragment) : this({ intent, callback -> fragment.startActivityResult(intent, callback) })

    constructor(activity: FragmentActivity) : this({ intent, callback -> activity.startActivityResult(intent, callback) })

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        val intent = runCatching { fileChooserParams.createIntent() }.getOrNull() ?: return false
        launch(intent, object : Callback<StartActivityResult<Intent>> {
            override fun invoke(result: StartActivityResult<Intent>) {
                val data = result.getOrNull()
                filePathCallback.onReceiveValue(
                    data?.let { WebChromeClient.FileChooserParams.parseResult(Activity.RESULT_OK, it) }
                )
            }
        })
        return true
    }

    /**
     * Hands file inputs to the [FileChooser] set here; without one, the next client decides.
     */
    class FileChooserWebChromeClientChain : WebChromeClientChain() {

        private var fileChooser: FileChooser? = null

        fun setFileChooser(fileChooser: FileChooser): Disposable {
            this.fileChooser = fileChooser
            return Disposable.fromAction {
                if (this.fileChooser === fileChooser) {
                    this.fileChooser = null
                }
            }
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            return fileChooser?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                ?.takeIf { it }
                ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }
}
