package com.evmedex.im.view.web

import android.view.View
import com.fenlenor.android.widget.webView.OnPageLoadingListener
import com.evmedex.im.view.JsBridge

/**
 * Joins the page to native code: the first finished page gets the [JsBridge] and its plugins,
 * every later one the bridge script again. A loaded page hides the splash overlay; a failed one
 * shows the error placeholder.
 */
class WebHelperPageLoadingCallback(private val webHelper: WebHelper) : OnPageLoadingListener {

    override fun onPageStarted(url: String) {
    }

    override fun onPageFinished(url: String) {
        val bridge = webHelper.jsBridge
        if (bridge != null) {
            bridge.injectJsBridgeScript()
        } else {
            // The bridge injects its script as it is built.
            JsBridge { webHelper.runJsCode(it) }.also {
                NewJsBridgePluginManager(it, webHelper).registPlugin()
                webHelper.jsBridge = it
                JsBridge.instance = it
            }
        }
        webHelper.splashImg?.visibility = View.GONE
    }

    override fun onPageFailed(url: String, code: Int, description: CharSequence) {
        webHelper.splashImg?.visibility = View.GONE
        webHelper.showPlaceholderView(true)
    }
}
