/*
 * Decides whether a URL requested in a web view is consumed instead of loaded. One fixed HTTPS
 * prefix either closes this web view or reloads it with cleared history. Other URLs go first to
 * the JS bridge, then non-HTTP schemes are launched as system intents.
 */
package com.evmedex.im.view.web

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.widget.webView.UrlInterceptor
import com.fenlenor.log.Logger
import com.fenlenor.util.ContextHolder
import com.evmedex.im.view.JsBridge
import com.evmedex.im.view.WebActivity

class RouteUrlInterceptor(
    private val webHelper: WebHelper,
    private val getJsBridge: () -> JsBridge?,
) : UrlInterceptor {

    private val schemeArray = arrayOf("androidamap")

    override fun intercept(webView: WebView, url: Uri, headers: Map<String, String>): Boolean {
        val urlString = url.toString()
        if (urlString.startsWith("https://saas.host.example/ayth5/#/")) {
            // With more than one WebActivity alive this one is closed; otherwise it stays and
            // loads the URL with history cleared. Either way the URL is consumed.
            if (LifecycleManager.getActivity { it is WebActivity }.size > 1) {
                webHelper.closeWebView()
            } else {
                webHelper.clearAndLoad(urlString)
            }
            return true
        }

        // A null bridge counts as not handled.
        var isIntercept = getJsBridge()?.invoke(urlString) ?: false
        if (!isIntercept && !urlString.startsWith("https://") && !urlString.startsWith("http://")) {
            // A failed launch, such as no app for the scheme, is logged and leaves the URL
            // unhandled.
            isIntercept = try {
                val intent = Intent(Intent.ACTION_VIEW, url).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                }
                ContextHolder.get().startActivity(intent)
                true
            } catch (e: Exception) {
                Logger.e(e)
                false
            }
        }

        // A listed scheme whose launch above failed is retried from the web view's context and
        // reported as handled even if this launch also throws.
        if (!isIntercept && url.scheme in schemeArray) {
            Intent(Intent.ACTION_VIEW, url).also {
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    webView.context.startActivity(it)
                } catch (e: Exception) {
                    Logger.e(e)
                }
            }
            return true
        }
        return isIntercept
    }

}
