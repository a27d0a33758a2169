/*
 * Forwards every WebChromeClient callback to an optional next client and uses WebChromeClient's
 * own implementation when no next client is set. A chain is built by setting nextClient to another
 * client, which may itself be a WebChromeClientChain. Because the class is open, a subclass can
 * override a callback, do its own work, and then call super to pass the callback on down the
 * chain. The next client's return values come back unchanged. The three openFileChooser variants
 * route differently. A chain link is called directly, any other client is called by name through
 * Reflect, and a missing next client gives the callback a null result.
 */
package com.fenlenor.android.widget.webView.clientChain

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
 * 责任链-WebChromeClient [android.webkit.WebView.setWebChromeClient]
 */
open class WebChromeClientChain : WebChromeClient() {

    /**
     * This is the link to the next handler, and null ends the chain. It is read on every callback,
     * so reassigning it takes effect from the next callback onward.
     */
    var nextClient: WebChromeClient? = null

    override fun onRequestFocus(view: WebView) {
        // For callbacks that return Unit, the safe call yields Unit whenever a next client exists.
        // The elvis branch therefore runs only when nextClient is null, and the default never runs
        // after a next client has handled the call.
        nextClient?.onRequestFocus(view)
            ?: super.onRequestFocus(view)
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // The next client returns a Kotlin Boolean, which is never null, so super runs only when
        // there is no next client. Otherwise the next client's true or false is returned as is.
        return nextClient?.onJsAlert(view, url, message, result)
            ?: super.onJsAlert(view, url, message, result)
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        return nextClient?.onJsPrompt(view, url, message, defaultValue, result)
            ?: super.onJsPrompt(view, url, message, defaultValue, result)
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        return nextClient?.onJsConfirm(view, url, message, result)
            ?: super.onJsConfirm(view, url, message, result)
    }

    override fun onJsTimeout(): Boolean {
        return nextClient?.onJsTimeout() ?: super.onJsTimeout()
    }

    override fun onJsBeforeUnload(view: WebView, url: String, message: String, result: JsResult): Boolean {
        return nextClient?.onJsBeforeUnload(view, url, message, result)
            ?: super.onJsBeforeUnload(view, url, message, result)
    }

    override fun onShowCustomView(view: View, requestedOrientation: Int, callback: CustomViewCallback) {
        nextClient?.onShowCustomView(view, requestedOrientation, callback)
            ?: super.onShowCustomView(view, requestedOrientation, callback)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        nextClient?.onShowCustomView(view, callback) ?: super.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        nextClient?.onHideCustomView() ?: super.onHideCustomView()
    }

    override fun getDefaultVideoPoster(): Bitmap? {
        // This result is nullable, so super is asked in two cases: when there is no next client,
        // and when the next client exists but returns null.
        return nextClient?.defaultVideoPoster ?: super.getDefaultVideoPoster()
    }

    override fun getVideoLoadingProgressView(): View? {
        // This uses the same nullable fallback as getDefaultVideoPoster. A null progress view from
        // the next client falls through to the superclass.
        return nextClient?.videoLoadingProgressView ?: super.getVideoLoadingProgressView()
    }

    override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
        nextClient?.onConsoleMessage(message, lineNumber, sourceID) ?: super.onConsoleMessage(message, lineNumber, sourceID)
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

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        nextClient?.onGeolocationPermissionsShowPrompt(origin, callback)
            ?: super.onGeolocationPermissionsShowPrompt(origin, callback)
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
        // The value is copied into a local because a mutable property cannot be smart-cast. The
        // local also keeps the null check, the type check and the call on one value.
        val client = nextClient
        when {
            // With no next client, the callback still gets an answer, which is a null Uri.
            client == null -> uploadMsg.onReceiveValue(null)
            // A chain link declares these overloads itself, so it is called directly. Any other
            // client is called through Reflect by the method name "openFileChooser".
            client is WebChromeClientChain -> client.openFileChooser(uploadMsg)
            else -> Reflect.on(client).call("openFileChooser", uploadMsg)
        }
    }

    /**
     * This follows the same three-way routing as the one-argument form and carries acceptType
     * along unchanged.
     */
    fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        val client = nextClient
        when {
            client == null -> uploadMsg.onReceiveValue(null)
            client is WebChromeClientChain -> client.openFileChooser(uploadMsg, acceptType)
            else -> Reflect.on(client).call("openFileChooser", uploadMsg, acceptType)
        }
    }

    /**
     * This variant overrides a superclass method, yet it still ends by passing null to uploadMsg
     * instead of calling super when no next client is set.
     */
    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        val client = nextClient
        when {
            client == null -> uploadMsg.onReceiveValue(null)
            client is WebChromeClientChain -> client.openFileChooser(uploadMsg, acceptType, capture)
            else -> Reflect.on(client).call("openFileChooser", uploadMsg, acceptType, capture)
        }
    }

    /**
     * Unlike openFileChooser, this callback uses the plain fallback: the next client decides the
     * returned Boolean, or super does when there is none.
     */
    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        return nextClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }

    override fun onExceededDatabaseQuota(url: String, databaseIdentifier: String, quota: Long, estimatedDatabaseSize: Long, totalQuota: Long, quotaUpdater: WebStorage.QuotaUpdater) {
        // All six quota arguments, including quotaUpdater, go to exactly one handler: the next
        // client or the superclass.
        nextClient?.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)
            ?: super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        nextClient?.onProgressChanged(view, newProgress) ?: super.onProgressChanged(view, newProgress)
    }

    override fun getVisitedHistory(callback: ValueCallback<Array<String>>) {
        nextClient?.getVisitedHistory(callback) ?: super.getVisitedHistory(callback)
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // The handler that is reached receives resultMsg, and its Boolean is returned unchanged.
        return nextClient?.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            ?: super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }

    override fun onCloseWindow(window: WebView) {
        nextClient?.onCloseWindow(window) ?: super.onCloseWindow(window)
    }

}
