package com.fenlenor.android.widget.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import com.fenlenor.util.ContextHolder
import java.util.LinkedList

object WebViewStore {
    private val mWebViewList = LinkedList<WebView>()
    private var mMaxWebViewCacheSize = 1

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        //使用全局Context创建，取用时再替换成页面的Context
        val webView = WebView(MutableContextWrapper(ContextHolder.get()))
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = false
        webView.settings.loadsImagesAutomatically = true
        webView.settings.mixedContentMode = 0
        scaleSettings(webView)
        cacheSettings(webView)
        safeSettings(webView)
        return webView
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun scaleSettings(webView: WebView) {
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.NARROW_COLUMNS
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun cacheSettings(webView: WebView) {
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.databasePath =
            webView.context.cacheDir.absolutePath + "/webView/database"
        webView.settings.javaScriptEnabled = true
    }

    private fun safeSettings(webView: WebView) {
        removeUnsafeJavascriptInterface(webView)
        //禁止密码保存
        webView.settings.savePassword = false
        //禁止文件访问
        webView.settings.allowFileAccess = false
        webView.settings.allowFileAccessFromFileURLs = false; // 禁止file URL中的JS访问本地文件
        webView.settings.allowUniversalAccessFromFileURLs = false; // 禁止file URL中的JS访问任意来源
    }
    private fun removeUnsafeJavascriptInterface(webView: WebView) {
    }
    /**
     * 预加载一个WebView
     */
    fun preload() {
        if (mWebViewList.isEmpty()) {
            mWebViewList.add(createWebView())
        }
    }

    fun getWebView(ctx: Context): WebView {
        val webView = synchronized(mWebViewList) { mWebViewList.removeFirstOrNull() } ?: createWebView()
        val mutableContextWrapper = webView.context as MutableContextWrapper
        //替换成当前页面的Context对象
        mutableContextWrapper.baseContext = ctx
        return webView
    }

    /**
     * 回收WebView，缓存未满时放回缓存
     */
    fun recycle(webView: WebView) {
        //停止加载
        webView.stopLoading()
        webView.clearHistory() //清除历史记录
        val parent = webView.parent
        if(parent is ViewGroup){
            parent.removeView(webView)
        }
        if (webView.context is MutableContextWrapper) {
            synchronized(mWebViewList) {
                if (mWebViewList.size < mMaxWebViewCacheSize && !mWebViewList.contains(webView)) {
                    val mMutableContextWrapper = webView.context as MutableContextWrapper
                    //放入缓存前，把这个webview的context换成全局的
                    mMutableContextWrapper.baseContext = ContextHolder.get()
                    mWebViewList.addLast(webView)
                }
            }
        }
    }



}
