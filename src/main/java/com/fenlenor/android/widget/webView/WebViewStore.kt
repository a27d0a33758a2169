/*
 * Keeps a small pool of preconfigured WebViews so a screen can reuse one instead of building a new
 * one each time. Each view is built on a MutableContextWrapper around ContextHolder.get(), so its
 * base context can be swapped later. getWebView takes the head of the pool, or builds a fresh
 * view, and points it at the caller's Context. recycle stops and detaches a view, points it back
 * at the holder context and appends it while the pool is below its limit. Both getWebView and
 * recycle lock the list itself around every read or change of the pool.
 */
package com.fenlenor.android.widget.webView

import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import com.fenlenor.util.CacheFileUtils
import com.fenlenor.util.ContextHolder
import java.util.LinkedList

object WebViewStore {

    /**
     * Pooled views waiting for reuse; recycle only appends while size is below
     * mMaxWebViewCacheSize, and preload adds only when the list is empty.
     */
    private val mWebViewList = LinkedList<WebView>()

    private var mMaxWebViewCacheSize = 1//最大缓存数量

    private fun createWebView(): WebView {

        // The wrapper is required: getWebView and recycle cast the view's context to
        // MutableContextWrapper to swap the base context.
        return WebView(MutableContextWrapper(ContextHolder.get())).apply {
            settings.apply {
                defaultTextEncodingName = "UTF-8"
                setRenderPriority(WebSettings.RenderPriority.HIGH)//优先级
                javaScriptEnabled = true//默认支持js
                javaScriptCanOpenWindowsAutomatically = false
                loadsImagesAutomatically = true //自动加载图片
                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW //允许所有资源
            }
            // 缩放设置
            scaleSettings(this)
            // 缓存设置
            cacheSettings(this)
            // 安全设置
            safeSettings(this)
        }
    }

    // 空实现
    private fun removeUnsafeJavascriptInterface(webView: WebView) {
    }

    /**
     * 缩放
     */
    private fun scaleSettings(webView: WebView) {
        webView.settings.apply {
            useWideViewPort = true  //将图片调整到适合webView的大小
            loadWithOverviewMode = true  //缩放至屏幕的大小
            setSupportZoom(true) // 支持缩放，默认为true，是下面那个的前提
            builtInZoomControls = true // 设置内置的缩放控件。若为false，则该WebView不可缩放
            displayZoomControls = false  // 隐藏原生的缩放控件
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS // 设置内置的适配布局
        }
    }

    /**
     * 缓存
     */
    private fun cacheSettings(webView: WebView) {
        webView.settings.apply {

            // 根据cache-control决定是否从网络上取数据
            cacheMode = WebSettings.LOAD_DEFAULT

            // 开启 DOM storage API 功能
            domStorageEnabled = true

            // 开启 database storage API 功能
            databaseEnabled = true

            setDatabasePath(CacheFileUtils.getCacheDir("webView/database").absolutePath)
            setJavaScriptEnabled(true)
        }
    }

    /**
     * 安全相关配置
     */
    private fun safeSettings(webView: WebView) {
        removeUnsafeJavascriptInterface(webView)
        webView.settings.apply {
            savePassword = false
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }
    }

    /**
     * Adds exactly one view, and only when the pool is empty, so calling it repeatedly never grows
     * the pool past one.
     */
    fun preload() {
        if (mWebViewList.isEmpty()) {
            mWebViewList.add(createWebView())
        }
    }

    fun getWebView(ctx: Context): WebView {

        // removeFirstOrNull gives null on an empty pool, so the elvis branch builds a new view
        // outside the lock.
        val webView = synchronized(mWebViewList) { mWebViewList.removeFirstOrNull() }
                ?: createWebView()
        (webView.context as MutableContextWrapper).setBaseContext(ctx)
        return webView
    }

    /**
     * Stops loading, clears history and detaches the view from its parent before deciding whether
     * to keep it.
     */
    fun recycle(webView: WebView) {
        webView.stopLoading()
        webView.clearHistory()
        //从父容器中删除
        (webView.parent as? ViewGroup)?.removeView(webView)

        // Views not created here have a plain context; they are only stopped and detached, never
        // pooled.
        if (webView.context !is MutableContextWrapper) {
            return
        }

        synchronized(mWebViewList) {
            // With the limit of 1, a second view recycled while one is already waiting is dropped;
            // the contains check stops the same instance from being queued twice.
            if (mWebViewList.size < mMaxWebViewCacheSize) {
                if (!mWebViewList.contains(webView)) {
                    (webView.context as MutableContextWrapper).setBaseContext(ContextHolder.get())
                    mWebViewList.addLast(webView)
                }
            }
        }
    }
}
