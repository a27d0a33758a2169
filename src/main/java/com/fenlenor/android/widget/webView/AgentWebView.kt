/*
 * Wires a WebView to a stack of custom WebViewClient and WebChromeClient chain links, placed in
 * front of whatever clients the view already had, and optionally applies default settings and a
 * long-press Shift emulation. The setter methods return this so calls can be chained, and they
 * register page-loading listeners, URL interceptors, request filter rules, a file chooser and a
 * permission listener on chain objects held in fields. attach reads the chain lists,
 * useDefaultSettings and the Shift flag only once, so settings made through those must come first.
 * detach unwinds each stack back to the first non-chain client and puts it back on the view.
 */
package com.fenlenor.android.widget.webView

import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.fenlenor.android.bindLifecycle
import com.fenlenor.android.widget.webView.clientChain.PermissionWebChromeClient
import com.fenlenor.android.widget.webView.clientChain.WebChromeClientChain
import com.fenlenor.android.widget.webView.clientChain.WebViewClientChain
import com.fenlenor.http.LogInterceptor
import com.fenlenor.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

//setRequestInterceptor 之后再setOkHttpClient,setOkHttpClient会使用默认的拦截器替换setRequestInterceptor的拦截器
class AgentWebView {
    private var webView: WebView? = null
    private var useDefaultSettings = true

    /**
     * Built lazily, so no listener exists unless emulateShiftHeld was called before attach. It
     * launches a left-Shift ACTION_DOWN key event aimed at the pressed view on the main dispatcher
     * and returns false, so the long click is not consumed and the WebView's own long-press
     * handling still runs.
     */
    private val longCallback by lazy {
        View.OnLongClickListener {
            Utils.appScope.launch(Dispatchers.Main) {
                val event = KeyEvent(
                    0L,
                    0L,
                    KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_SHIFT_LEFT,
                    0,
                    0
                )
                event.dispatch(it, null, null)
            }
            false
        }
    }

    /**
     * Starts from the same default builder that the lambda form of setOkHttpClient extends, so
     * both paths share the cache and log defaults.
     */
    private var mOkHttpClient: OkHttpClient = getDefaultOkHttpClientBuilder().build()

    private val mPageLoadingChain = PageLoadingWebViewClientChain()
    private val mUrlInterceptorChain = UrlInterceptorWebViewClientChain().apply {
        addUrlInterceptor(UrlInterceptor.AndroidUrlInterceptor)
    }
    private val mRequestInterceptorChain = RequestInterceptWebViewClientChain().apply {
        // Property initializers run in declaration order; mOkHttpClient is declared above, so it
        // is already built when this default interceptor wraps it.
        setRequestInterceptor(OKHttpRequestInterceptor(mOkHttpClient))
    }
    private val mRequestFilterInterceptorChain = RequestFilterInterceptor()

    private val fileChooserChain = DefaultFileChooser.FileChooserWebChromeClientChain()
    private val permissionChain = PermissionWebChromeClient()
    /**
     * Order matters: in attach each entry wraps the one before it, so the last entry becomes the
     * outermost client. With an existing client E and entries [pageLoading, urlInterceptor, X],
     * the view gets X, X.next is urlInterceptor, urlInterceptor.next is pageLoading, and
     * pageLoading.next is E.
     */
    private val mCustomWebViewClients = mutableListOf<WebViewClientChain>(
        mPageLoadingChain,
        mUrlInterceptorChain
    )
    private val mCustomWebChromeClients = mutableListOf<WebChromeClientChain>(
        fileChooserChain,
        permissionChain
    )

    /**
     * Read only inside attach, so setting it afterwards has no effect on an already attached view.
     */
    private var isEmulateShiftHeld = false

    /**
     * 注意：必须在[attach]之前调用
     * @param chain WebChromeClientChain
     * @return AgentWebView
     */
    fun addWebChromeChain(chain: WebChromeClientChain): AgentWebView {
        // Appended after fileChooserChain and permissionChain, so it ends up outside them in the
        // chain built by attach.
        mCustomWebChromeClients.add(chain)
        return this
    }

    /**
     * 注意：必须在[attach]之前调用
     * @param chain WebViewClientChain
     * @return AgentWebView
     */
    fun addWebViewClientChain(chain: WebViewClientChain): AgentWebView {
        // Appended after the page-loading and URL chains, so it wraps them and sees callbacks
        // first.
        mCustomWebViewClients.add(chain)
        return this
    }

    private fun getDefaultOkHttpClientBuilder(): OkHttpClientBuilder {
        return OkHttpClientBuilder()
            .cacheHTML(1800, true, true)
            .cacheCSS(1800, true, true)
            .cacheJavaScript(1800, true, false)
            .cacheFont(10080, true, true)
            .cacheImage(10080, true, true)
            .cacheAudio(10080, false, true)
            .cacheVideo(10080, false, true)
            .logLevel(LogInterceptor.Level.NONE)
    }

    /**
     * 必须在主线程调用
     * @param webView WebView
     */
    fun attach(webView: WebView): AgentWebView {
        // The existing client can only be read when the WebView package supports the feature;
        // otherwise the innermost link gets a null next client.
        var webViewClient =
            if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_CLIENT)) {
                WebViewCompat.getWebViewClient(webView)
            } else null

        for (client in mCustomWebViewClients) {
            client.nextClient = webViewClient
            webViewClient = client
        }

        // The list is private, starts with two entries and is only ever added to, so webViewClient
        // is non-null after the loop.
        webView.webViewClient = webViewClient!!

        var webChromeClient = if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_CHROME_CLIENT))
            WebViewCompat.getWebChromeClient(webView) else null

        for (client in mCustomWebChromeClients) {
            client.nextClient = webChromeClient
            webChromeClient = client
        }

        // As with the view client, the innermost chrome link keeps the previous chrome client, or
        // null when it could not be read.
        webView.webChromeClient = webChromeClient

        setDefaultSettingsIfNeed(webView)
        // The listener is only set during attach, so emulateShiftHeld must be called before this
        // point.
        if (isEmulateShiftHeld) {
            webView.setOnLongClickListener(longCallback)
        }
        // Kept so that detach knows which view to restore.
        this.webView = webView

        return this
    }

    /**
     * 必须在主线程调用
     */
    fun detach() {
        // If nothing is attached, detach only clears the field.
        webView?.let { view ->
            var webViewClient =
                if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_CLIENT)) {
                    WebViewCompat.getWebViewClient(view)
                } else null

            // Skips every chain link to reach the client that was on the view before attach. If
            // the getter is unsupported or no client was there, the result is null and the view
            // keeps its current chain.
            while (webViewClient is WebViewClientChain) {
                webViewClient = webViewClient.nextClient
            }

            webViewClient?.let(view::setWebViewClient)

            var webChromeClient = if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_CHROME_CLIENT))
                WebViewCompat.getWebChromeClient(view) else null

            while (webChromeClient is WebChromeClientChain) {
                webChromeClient = webChromeClient.nextClient
            }

            webChromeClient?.let(view::setWebChromeClient)
        }
        this.webView = null
    }

    /**
     * Only applies when useDefaultSettings is still true at attach time.
     */
    private fun setDefaultSettingsIfNeed(webView: WebView) {
        if(!useDefaultSettings){
            return
        }
        val settings = webView.settings
        settings.defaultTextEncodingName = "UTF-8"
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportZoom(true)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = false
        settings.builtInZoomControls = true
        settings.displayZoomControls = false //隐藏缩放控件
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.loadsImagesAutomatically = true
        settings.domStorageEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        safeSettings(webView)
    }

    /**
     * Turns off saved passwords and file-URL access.
     */
    private fun safeSettings(webView: WebView) {
        removeUnsafeJavascriptInterface(webView)
        webView.settings.savePassword = false

        //文件隔离
        webView.settings.allowFileAccess = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
    }

    private fun removeUnsafeJavascriptInterface(webView: WebView) {
    }

    /**
     * Only has an effect if called before attach.
     */
    fun useDefaultSettings(defaultSettings:Boolean):AgentWebView{
        useDefaultSettings = defaultSettings
        return this
    }

    /**
     * @param lifecycle Lifecycle?
     * @return AgentWebView
     */
    fun addOnPageLoadingListener(
        lifecycle: Lifecycle? = null,
        listener: OnPageLoadingListener
    ): AgentWebView {
        // When a lifecycle is given, the returned disposable is passed to bindLifecycle. Without
        // one, removal is left to removeOnPageLoadingListener.
        val disposable = mPageLoadingChain.addOnPageLoadingListener(listener)
        lifecycle?.let { disposable.bindLifecycle(it) }
        return this
    }

    /**
     * Overwrites any earlier listener; passing null stores null.
     */
    fun setPermissionListener(listener: ((PermissionRequest) -> Unit)?): AgentWebView {
        permissionChain.listener = listener
        return this
    }

    fun removeOnPageLoadingListener(listener: OnPageLoadingListener): AgentWebView {
        mPageLoadingChain.removeOnPageLoadingListener(listener)
        return this
    }

    /**
     * URL拦截器
     * @param lifecycle Lifecycle?
     * @param interceptor UrlInterceptor
     * @return AgentWebView
     */
    fun addUrlInterceptor(
        lifecycle: Lifecycle? = null,
        interceptor: UrlInterceptor
    ): AgentWebView {
        val disposable = mUrlInterceptorChain.addUrlInterceptor(interceptor)
        lifecycle?.let { disposable.bindLifecycle(it) }
        return this
    }

    fun removeUrlInterceptor(interceptor: UrlInterceptor): AgentWebView {
        mUrlInterceptorChain.removeInterceptor(interceptor)
        return this
    }

    /**
     * 设置或替换请求拦截器
     */
    fun setRequestInterceptor(requestInterceptor: RequestInterceptor): AgentWebView {
        // Replaces the interceptor held by the request chain. A later setOkHttpClient call
        // overwrites it again.
        mRequestInterceptorChain.setRequestInterceptor(requestInterceptor)
        return this
    }

    /**
     * 设置或替换OkHttp客户端
     * 该方法会使用默认的请求拦截器替换注册的请求拦截器
     */
    fun setOkHttpClient(okHttpClient: OkHttpClient): AgentWebView {
        // Keeps the new client and wraps it in a fresh OKHttpRequestInterceptor, which replaces
        // whatever setRequestInterceptor registered before.
        mOkHttpClient = okHttpClient
        setRequestInterceptor(OKHttpRequestInterceptor(okHttpClient))
        return this
    }

    /**
     * 设置或替换OkHttp客户端
     * 该方法会使用默认的请求拦截器替换注册的请求拦截器
     */
    fun setOkHttpClient(clientInit: OkHttpClientBuilder.() -> Unit): AgentWebView {
        // The lambda runs on a builder that already carries the default cache and log
        // configuration, so it only needs to state what differs.
        val builder = getDefaultOkHttpClientBuilder().apply(clientInit)
        setOkHttpClient(builder.build())
        return this
    }

    fun addBlackList(rule: Regex): AgentWebView {
        mRequestFilterInterceptorChain.addBlackList(rule)
        return this
    }

    fun addBlackList(rule: String): AgentWebView {
        mRequestFilterInterceptorChain.addBlackList(rule)
        return this
    }

    fun addWhiteList(rule: Regex): AgentWebView {
        mRequestFilterInterceptorChain.addWhiteList(rule)
        return this
    }

    fun addWhiteList(rule: String): AgentWebView {
        mRequestFilterInterceptorChain.addWhiteList(rule)
        return this
    }

    /**
     * 仅允许发送网络请求，其余协议一律拦截
     */
    fun onlyNetworkRequest(): AgentWebView {
        addBlackList("^((?!https?://).)+")
        return this
    }

    /**
     *
     * @param lifecycle Lifecycle?
     * @param fileChooser FileChooser
     * @return AgentWebView
     */
    fun setFileChooser(
        lifecycle: Lifecycle? = null,
        fileChooser: FileChooser
    ): AgentWebView {
        // The lifecycle handling is the same as for page-loading listeners: a given lifecycle is
        // handed to bindLifecycle with the returned disposable.
        val disposable = fileChooserChain.setFileChooser(fileChooser)
        lifecycle?.let { disposable.bindLifecycle(it) }
        return this
    }


    fun setDefaultFileChooser(fragment:Fragment):AgentWebView{
        // Uses the fragment's view lifecycle, so the fragment's view must already exist, because
        // reading viewLifecycleOwner before that throws.
        return setFileChooser(fragment.viewLifecycleOwner.lifecycle,DefaultFileChooser(fragment))
    }

    fun setDefaultFileChooser(activity: FragmentActivity):AgentWebView{
        return setFileChooser(activity.lifecycle,DefaultFileChooser(activity))
    }

    /**
     * 通过[View.OnLongClickListener] 监听屏幕长按事件，然后分发Shift键按下事件来模拟按住Shift
     *
     * 注意：必须在[attach]之前调用
     */
    fun emulateShiftHeld(): AgentWebView {
        // Only sets the flag; the listener is installed by a later attach call.
        isEmulateShiftHeld = true
        return this
    }
}
