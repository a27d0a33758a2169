package com.fenlenor.android.widget.webview.clientChain

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import com.fenlenor.util.Reflect

/**
 * 如果想实现自己的拦截，继承此类即可；
 * 拦截处理完成后，可以选择继续执行下层的代码，也可以选择在指定时刻在结束执行，
 *  这跟你的拦截代码的位置有关，见：
 *     [PermissionWebChromeClient]
 */
open class WebChromeClientChain : WebChromeClient() {
    var nextClient: WebChromeClient? = null



    override fun onRequestFocus(view: WebView) {
        nextClient?.onRequestFocus(view) ?: super.onRequestFocus(view)
    }
    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        return nextClient?.onJsAlert(view, url, message, result) ?: super.onJsAlert(view, url, message, result)
    }

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String,
        result: JsPromptResult
    ): Boolean {
        return nextClient?.onJsPrompt(view, url, message, defaultValue, result) ?: super.onJsPrompt(view, url, message, defaultValue, result)

    }

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        return nextClient?.onJsConfirm(view, url, message, result) ?: super.onJsConfirm(view, url, message, result)
    }


    override fun onJsTimeout(): Boolean {
        return nextClient?.onJsTimeout() ?: super.onJsTimeout()

    }

    override fun onJsBeforeUnload(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        return nextClient?.onJsBeforeUnload(view, url, message, result) ?: super.onJsBeforeUnload(view, url, message, result)
    }


    override fun onShowCustomView(view: View, requestedOrientation: Int, callback: CustomViewCallback) {
        return nextClient?.onShowCustomView( view,requestedOrientation,callback) ?: super.onShowCustomView( view,requestedOrientation,callback)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        return nextClient?.onShowCustomView(view, callback) ?: super.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        return nextClient?.onHideCustomView() ?: super.onHideCustomView()
    }


    override fun getDefaultVideoPoster(): Bitmap? {
        return nextClient?.defaultVideoPoster ?: super.getDefaultVideoPoster()
    }


    override fun getVideoLoadingProgressView(): View? {
        return nextClient?.videoLoadingProgressView ?: super.getVideoLoadingProgressView()

    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return nextClient?.onConsoleMessage(consoleMessage) ?: super.onConsoleMessage(consoleMessage)
    }



    override fun onReceivedTitle(view: WebView, title: String) {
        nextClient?.onReceivedTitle(view, title) ?: super.onReceivedTitle(view, title)
    }



    override fun onReceivedIcon(view: WebView, icon: Bitmap) {
        nextClient?.onReceivedIcon(view, icon) ?: super.onReceivedIcon(view, icon)
    }


    override fun onReceivedTouchIconUrl(view: WebView, url: String, precomposed: Boolean) {
        nextClient?.onReceivedTouchIconUrl(view, url, precomposed) ?: super.onReceivedTouchIconUrl(view, url, precomposed)
    }


    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        nextClient?.onGeolocationPermissionsShowPrompt(origin, callback) ?: super.onGeolocationPermissionsShowPrompt(origin, callback)
    }


    override fun onGeolocationPermissionsHidePrompt() {
        nextClient?.onGeolocationPermissionsHidePrompt() ?: super.onGeolocationPermissionsHidePrompt()
    }



    override fun onPermissionRequest(request: PermissionRequest) {
        nextClient?.onPermissionRequest(request) ?: super.onPermissionRequest(request)
    }


    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        nextClient?.onPermissionRequestCanceled(request) ?: super.onPermissionRequestCanceled(request)

    }

    fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
        if (nextClient == null) {
            uploadMsg.onReceiveValue(null)
        } else {
            if (nextClient is WebChromeClientChain) {
                (nextClient!! as WebChromeClientChain).openFileChooser(uploadMsg)
            } else {
                Reflect.on(nextClient!!).call("openFileChooser", uploadMsg)
            }

        }
    }

    fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        if (nextClient == null) {
            uploadMsg.onReceiveValue(null)
        } else {
            if (nextClient is WebChromeClientChain) {
                (nextClient!! as WebChromeClientChain).openFileChooser(uploadMsg, acceptType)
            } else {
                Reflect.on(nextClient!!).call("openFileChooser", uploadMsg, acceptType)
            }

        }
    }
    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        if (nextClient == null) {
            uploadMsg.onReceiveValue(null)
        } else {
            if (nextClient is WebChromeClientChain) {
                (nextClient!! as WebChromeClientChain).openFileChooser(uploadMsg, acceptType, capture)
            } else {
                Reflect.on(nextClient!!).call("openFileChooser", uploadMsg, acceptType, capture)

            }

        }
    }
    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        return nextClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams) ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }

    override fun onExceededDatabaseQuota(
        url: String,
        databaseIdentifier: String,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater
    ) {
        nextClient?.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater) ?: super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)
    }




    override fun onProgressChanged(view: WebView, newProgress: Int) {
        nextClient?.onProgressChanged(view, newProgress) ?: super.onProgressChanged(view, newProgress)
    }



    override fun getVisitedHistory(callback: ValueCallback<Array<String>>) {
        nextClient?.getVisitedHistory(callback) ?: super.getVisitedHistory(callback)
    }



    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        return nextClient?.onCreateWindow(view, isDialog, isUserGesture, resultMsg) ?: super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }



    override fun onCloseWindow(window: WebView) {
        nextClient?.onCloseWindow(window)?: super.onCloseWindow(window)
    }




}
