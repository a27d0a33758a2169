/*
 * Builds and runs an embedded web page screen for a fragment: a white root frame holding an
 * optional title bar, a WebView, a thin top progress bar, an optional splash image, a dismissible
 * message banner and a hidden network-error placeholder. createView must run first, because it
 * registers the helper under its tag and calls createWeb, which builds the WebView and loads the
 * URL with the user token appended. The WebView, page layout and dialogs are held as fields, so
 * clearAndLoad, reload, runJsCode and the dialog methods act on whatever createView built. Dialog
 * work is launched on the fragment's lifecycle scope, and onDestroy cancels that scope,
 * unregisters the helper and destroys the WebView.
 */
package com.evmedex.im.view.web

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope

import com.fenlenor.android.fragment.FragmentNavigation
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.helper.ToastHelper
import com.fenlenor.android.widget.customTextView
import com.fenlenor.android.widget.labelView
import com.fenlenor.android.widget.webView.AgentWebView
import com.fenlenor.extensions.dp2px
import com.fenlenor.extensions.pt2px
import com.fenlenor.extensions.pt2sp
import com.fenlenor.extensions.setPaddingTop
import com.fenlenor.image.clipDrawable
import com.fenlenor.image.gradient
import com.fenlenor.image.layerDrawable
import com.fenlenor.image.padding
import com.fenlenor.image.radius
import com.fenlenor.image.rectangleDrawable
import com.fenlenor.image.LayerDrawableBuilder
import com.fenlenor.image.RadiusShapeBuilder
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.PhoneUtil
import com.fenlenor.util.Utils
import com.evmedex.im.Constants
import com.evmedex.im.R
import com.evmedex.im.RouteNav
import com.evmedex.im.helper.EVENT_TAG
import com.evmedex.im.helper.EventBusHelper
import com.evmedex.im.helper.EventMessage
import com.evmedex.im.helper.FileSelectHelper
import com.evmedex.im.helper.MarqueeTextView
import com.evmedex.im.helper.appendParams
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.JsBridge
import com.evmedex.im.view.WebActivity
import com.evmedex.im.view.dialog.Action
import com.evmedex.im.view.dialog.ActionSheet
import com.evmedex.im.view.dialog.LoadingDialog
import com.evmedex.im.view.dialog.Params
import com.evmedex.im.view.dialog.TYPE
import com.evmedex.im.view.dialog.WebMsgDialog

import java.util.WeakHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.horizontalProgressBar
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * One helper per tag: the tag is the key under which createView stores this instance in the shared
 * companion map, so getWebHelper(tag) finds it later. The constructor needs a non-null fragment,
 * because lifecycleScope is read from it during construction and throws otherwise.
 */
class WebHelper(var fragment: Fragment?,private var fragmentNavigation: FragmentNavigation?,private val tag:String = "tag1"){
    /**
     * Read lazily through the lambda given to RouteUrlInterceptor in setWeb, so a bridge assigned
     * after the WebView is attached is still seen.
     */
    var jsBridge:JsBridge? = null
    private var frameLayout: FrameLayout? = null
    private var page: LinearLayout? = null
    private var pageProgressBar: ProgressBar? = null
    var webView:WebView? = null
    private var progressDialog:com.evmedex.im.view.dialog.ProgressDialog? = null
    private var actionSheet: ActionSheet? = null
    /**
     * Initialised before loadingDialog, and both depend on the fragment passed in, so constructing
     * with a null fragment fails here.
     */
    val lifecycleScope:LifecycleCoroutineScope = fragment?.lifecycleScope?:throw IllegalStateException("Fragment must not be null when accessing lifecycleScope")
    /**
     * Set to true by every createWeb call, including a reload through clearAndLoad; nothing in
     * this class sets it back to false.
     */
    var isCreate = false
    /**
     * Stays null unless isAutoLogin was true when createView ran.
     */
    var splashImg:View? = null
    var placeMsgView: View? = null
    var marqueeTextView:MarqueeTextView? = null
    //加载提示框
    private val loadingDialog:LoadingDialog = LoadingDialog.create(requireContext())

    private var mLoadingDialogShow = false
    private var placeholderView: View? = null

    companion object{
        /**
         * Registry of live helpers keyed by tag; an entry is added in createView and removed in
         * onDestroy.
         */
        private val instance : WeakHashMap<String, WebHelper>  = WeakHashMap()
        /**
         * Shared by every helper, and read only when a view is built, so changing it affects only
         * views created afterwards.
         */
        var isAutoLogin = true
        fun getWebHelper(tag:String = "tag1") : WebHelper? {
            return instance.get(tag)
        }

        val webHelpers : Collection<WebHelper> get() {
            return instance.values
        }
    }

    fun requireContext() : Context {
        // Falls back to the application-wide holder once the fragment has been nulled by
        // onDestroy.
        return this.fragment?.requireContext()?: ContextHolder.get()
    }

    fun requireActivity():FragmentActivity{
        // Without a fragment this falls back to the top activity and casts it, so it fails if that
        // activity is not a FragmentActivity.
        return this.fragment?.requireActivity()?: LifecycleManager.topActivity.get() as FragmentActivity
    }

    /**
     * Returns true only when the WebView had history and went back one page; false tells the
     * caller to handle the back press itself.
     */
    fun onBackPressed():Boolean{
        webView?.run {
            if(canGoBack()){
                goBack()
                return true
            }
        }
        return false
    }
    /**
     * Order of children matters: in a FrameLayout later children draw over earlier ones, so the
     * progress bar, splash, message banner and placeholder all sit on top of the page.
     */
    fun createView(bundle: Bundle): View {

        val args = RouteNav.Web.args(bundle)
        // Registering here means a second helper created with the same tag replaces this one in
        // the registry.
        instance[tag] = this
        return requireContext().frameLayout {
            frameLayout = this
            layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)

            verticalLayout {
                page = this
                backgroundColor = Color.WHITE
                val title = args.title("")
                // The title bar and its two white spacers are added only for a non-blank title;
                // with no title the WebView fills the page from the top.
                if(title.isNotBlank()){
                    view {
                        backgroundColor = Color.WHITE
                    }.lparams(matchParent,20.pt2sp())

                    relativeLayout {
                        verticalPadding = 10.pt2px()
                        horizontalPadding = 15.pt2px()
                        backgroundColor = Color.WHITE
                        val goBackView = imageView {
                            // The back arrow closes the whole web screen rather than going back in
                            // the page history.
                            setOnClickListener { closeWebView() }
                            imageResource = R.mipmap.goback
                        }
                        goBackView.layoutParams = RelativeLayout.LayoutParams(
                            20.pt2px(),
                            20.pt2px()
                        ).also {
                            it.addRule(RelativeLayout.CENTER_VERTICAL)
                            it.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        }
                        labelView {
                            text = title
                            textSize = Constants.TextSize.large
                            textColor = Color.BLACK
                        }.layoutParams = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).also {
                            it.addRule(RelativeLayout.CENTER_IN_PARENT)
                        }
                    }.lparams(matchParent,wrapContent)

                    view {
                        backgroundColor = Color.WHITE
                    }.lparams(matchParent,20.pt2sp())

                }

                // The WebView is added after the optional title bar, so it takes the space below
                // it.
                createWeb(this,args.url())
            }.lparams(matchParent,matchParent)

            // Starts visible at 0 out of 100; the chrome client in createWeb updates it and hides
            // it at 100.
            pageProgressBar = horizontalProgressBar {
                max = 100
                progress = 0
                visibility = View.VISIBLE
                // ProgressBar draws the layer tagged android.R.id.progress clipped to the current
                // progress, so only part of the gradient shows; for example, progress 40 reveals
                // the left 40 percent over the white background layer.
                progressDrawable = layerDrawable {

                    createItem(this,android.R.id.background){
                        createRectangleDrawable {
                            color = Constants.Color.WHITE
                        }
                    }

                    createItem(this,android.R.id.progress){
                        clipDrawable {
                            drawable = createRectangleDrawable {
                                gradient {
                                    orientation = GradientDrawable.Orientation.LEFT_RIGHT
                                    startColor = Constants.Color.BLUE_34a0ee
                                    endColor = Constants.Color.BLUE
                                }
                            }
                        }
                    }
                }
            }.lparams(matchParent,2.dp2px()) {
                gravity = Gravity.TOP
            }

            // The splash covers the whole frame; nothing in this class hides it, so other code
            // must do so through the public splashImg field.
            if(isAutoLogin){
                splashImg = frameLayout {
                    backgroundColor = Color.WHITE
                    imageView {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        imageResource = R.drawable.splash
                    }.lparams(matchParent, matchParent)
                }
            }
            createMsgView(this)
            createPlaceholderView(this)
        }
    }

    /**
     * Reuses the current WebView when one exists and only reloads it; a fresh one is built only
     * when the field is null, as clearAndLoad arranges.
     */
    private fun createWeb(ll:LinearLayout,url:String){
        val webView = this.webView ?: WebView(requireActivity()).apply {
            // File and content access are off, while script, DOM storage and autoplay without a
            // user gesture are on.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                allowFileAccess = false
                allowContentAccess = false
                mediaPlaybackRequiresUserGesture = false
                loadsImagesAutomatically = true
                blockNetworkImage = false
            }
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Set on every call, so a reused WebView gets a new chrome client each time a page is
        // loaded.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                pageProgressBar?.apply {
                    progress = newProgress
                    // At exactly 100 the bar is removed from layout; any later progress below 100
                    // makes it visible again.
                    visibility = if(newProgress==100) View.GONE else View.VISIBLE
                }
            }
        }

        // Only a newly created WebView is attached and configured
        if(this.webView==null){
            this.webView = webView
            ll.addView(webView,matchParent,matchParent)
            // The AgentWebView setup needs the fragment's lifecycle, so it is skipped once the
            // fragment has been released.
            fragment?.let { setWeb(webView, it) }
        }
        isCreate = true
        // Every load goes through urlWithToken, so the token and phone flag are added whether the
        // page is first opened or loaded again.
        val tokenURL = urlWithToken(url)
        webView.loadUrl(tokenURL)
    }

    fun closeWebView(){
        // First choice is to finish the top activity if it is a WebActivity; otherwise the
        // fragment navigation may consume the back step, and only if neither applies is the host
        // activity finished.
        var activity = LifecycleManager.topActivity.filter { it is WebActivity }
        if (activity.isPresent) {
            activity.get().finish()
            return
        }
        fragmentNavigation?.run {
            if(onBackPressed()){
                return
            }
        }
        requireActivity().finish()
    }


    /**
     * The URL interceptor and page loading listener are bound to the fragment's lifecycle, and the
     * interceptor gets a lambda that returns the current jsBridge whenever it runs.
     */
    private fun setWeb(webView: WebView, fg: Fragment){
        AgentWebView()
                .setDefaultFileChooser(fg)
                .addUrlInterceptor(fg.lifecycle,RouteUrlInterceptor(this){jsBridge})
                .emulateShiftHeld()
                .addOnPageLoadingListener(fg.lifecycle, WebHelperPageLoadingCallback(this))
                .attach(webView)
    }

    /**
     * clear() destroys the old WebView but leaves the field set, which is why withWebView still
     * has it to remove from the page; if there was no WebView or no page, nothing is loaded.
     */
    fun clearAndLoad(url:String){
        clear()
        withWebView {
            page?.apply {
                removeView(it)
                // The old WebView was destroyed by clear(), so a new one is created
                this@WebHelper.webView = null
                createWeb(this,url)
            }
        }
    }

    /**
     * Destroys the WebView but does not null the field; callers such as clearAndLoad and onDestroy
     * do that themselves.
     */
    private fun clear(){
        webView?.apply {
            stopLoading()
            clearHistory()
            clearCache(true)
            clearFormData()
            clearMatches()
            clearSslPreferences()
            clearDisappearingChildren()
            removeAllViews()
            destroy()
        }
    }


    /**
     * userToken is added only when the URL lacks "userToken=", while customizedPhone is always
     * appended. For example, a URL that already carries userToken=abc gains only customizedPhone=1
     * or customizedPhone=0.
     */
    private fun urlWithToken(url:String): String {
        var tmpUrl = url
        if (!tmpUrl.contains("userToken=")) {
            tmpUrl = tmpUrl.appendParams("userToken", SP.userToken())
        }
        tmpUrl = tmpUrl.appendParams("customizedPhone", if (SP.isCustomizedPhone()) "1" else "0")
        return tmpUrl
    }


    /**
     * 显示进度对话框
     */
    fun showProgress(params: Params) {
        // Nothing is shown once the fragment has been released; otherwise the dialog is built on
        // first use and then refreshed in place.
        fragment?.let {
            lifecycleScope.launch(Dispatchers.Main) {
                createProgress()
                progressDialog?.run {
                    maxVal = params.total
                    progress = params.count
                    subTitle = params.title
                    type = params.type
                    // Repeated calls only update max, count, subtitle and type on the open dialog,
                    // so progress updates do not stack dialogs.
                    if(!isShowing){
                        show()
                    }
                }
            }
        }
    }


    /**
     * 关闭进度对话框
     */
    fun dismissProgress() {
        // Unlike showProgress there is no fragment check; a missing dialog is a no-op and a
        // failing dismiss is only printed.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                progressDialog?.dismiss()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private fun createProgress() {
        if (progressDialog == null) {
            progressDialog = com.evmedex.im.view.dialog.ProgressDialog.newBuilder(requireContext())
        }
    }


    /**
     * 显示对话框
     */
    fun showLoadingDialog() {
        // The flag is checked and set inside the coroutine, so it changes on the scope's main
        // thread together with the dialog.
        lifecycleScope.launch {
            if (!mLoadingDialogShow) {
                mLoadingDialogShow = true
                loadingDialog.show()
            }
        }
    }

    /**
     * 关闭对话框
     */
    fun dismissLoadingDialog() {
        lifecycleScope.launch {
            if (mLoadingDialogShow) {
                mLoadingDialogShow = false
                loadingDialog.dismiss()
            }
        }
    }


    /**
     * Passes this helper to the file selection handler so it can reach the WebView and dialogs; it
     * runs inside the lifecycle scope, so it stops when the fragment is destroyed.
     */
    fun onFilePickerAction(action: Action, flag:String,projectId:String) {
        lifecycleScope.launch {
            FileSelectHelper.onAction(action,this@WebHelper,flag,projectId)
        }

    }


    private fun showMessage(txt:String){
        lifecycleScope.launch {
            ToastHelper.show(txt)
        }
    }


    /**
     * The action sheet is built once and reused; each call shows it, binds the new actions and
     * adds the observer with the fragment as lifecycle owner.
     */
    fun showAction(actions: List<Action>,observer: androidx.lifecycle.Observer<Action>){
        fragment?.let { fg ->
            lifecycleScope.launch(Dispatchers.Main) {
                if (actionSheet==null) {
                    actionSheet = ActionSheet.newBuilder().build(requireActivity())
                }
                try {
                    actionSheet?.run {
                        show()
                        bind(actions)
                        observe(fg,observer)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Exceptions are discarded here because it runs during teardown, when the window may already
     * be gone.
     */
    private fun dismissAction() {
        try {
            if (actionSheet?.isShowing == true) {
                actionSheet?.dismiss()
            }
        } catch (e: Throwable) {}
    }


    /**
     * No-op when there is no WebView; the callback, if given, receives the script's result as a
     * string.
     */
    fun runJsCode(js:String,callback: ValueCallback<String>? = null){
        webView?.evaluateJavascript(js,callback)
    }


    fun onLowMemory(){
        // Passing true also removes the disk cache files, not only the in-memory cache.
        webView?.clearCache(true)
    }


    /**
     * Starts hidden; showPlaceholderView swaps it with the WebView. Its two buttons run checkNet
     * and reload.
     */
    private fun createPlaceholderView(parent: _FrameLayout): View {
        return with(parent) {
            verticalLayout {
                placeholderView = this
                visibility = View.GONE
                gravity = Gravity.CENTER
                imageView(R.drawable.bg_err_internet){
                    scaleType = ImageView.ScaleType.FIT_XY
                    adjustViewBounds = true
                }.layoutParams =  LinearLayout.LayoutParams((PhoneUtil.screenWidth() *0.47f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                customTextView {
                    text = "网络不太好"
                    textSize = 20f
                    textColor = Color.parseColor("#4e5969")
                }.lparams(wrapContent, wrapContent) {
                    leftMargin = 0
                    topMargin = 16.dp2px()
                    rightMargin = 0.dp2px()
                }
                customTextView {
                    text = "检测有助于疏通网络"
                    textSize = 16f
                    textColor = Color.parseColor("#8F959E")
                }.lparams(wrapContent, wrapContent) {
                    leftMargin = 0
                    topMargin = 4.dp2px()
                    rightMargin = 0.dp2px()
                }
                linearLayout {
                    orientation = LinearLayout.HORIZONTAL
                    val paddingDp = 10.dp2px()
                    val paddingDp38 = 38.dp2px()
                    gravity = Gravity.CENTER
                    textView("网络检测"){
                        textSize = 16f
                        textColor = Color.parseColor("#3C73FF")
                        setPadding(paddingDp38, paddingDp, paddingDp38, paddingDp)
                        // The same padding is set on the view and inside the drawable, so the
                        // button keeps its size whichever padding applies.
                        background = rectangleDrawable {
                                color = Color.parseColor("#EBF1FF")
                                val radiusDp = 10f.dp2px()
                                radius {
                                    topLeftRadius = radiusDp
                                    topRightRadius = radiusDp
                                    bottomLeftRadius = radiusDp
                                    bottomRightRadius = radiusDp
                                }
                                padding {
                                    left = paddingDp38
                                    right = paddingDp38
                                    top = paddingDp
                                    bottom = paddingDp
                                }
                            }
                        setOnClickListener {
                            checkNet()
                        }
                    }
                    textView("刷新页面"){
                        textColor = Color.WHITE
                        textSize = 16f
                        setPadding(paddingDp38, paddingDp, paddingDp38, paddingDp)
                        background = rectangleDrawable {
                                color = Color.parseColor("#4177FF")
                                val radiusDp = 10f.dp2px()
                                radius {
                                    topLeftRadius = radiusDp
                                    topRightRadius = radiusDp
                                    bottomLeftRadius = radiusDp
                                    bottomRightRadius = radiusDp
                                }
                                padding {
                                    left = paddingDp38
                                    right = paddingDp38
                                    top = paddingDp
                                    bottom = paddingDp
                                }
                            }
                        setOnClickListener {
                            reload()
                        }
                    }.lparams(wrapContent, wrapContent) {
                        leftMargin = 10.dp2px()
                    }
                }.lparams(matchParent, wrapContent) {
                    topMargin = 48.dp2px()
                }
            }.lparams(matchParent, wrapContent) {
                gravity = Gravity.CENTER
            }
        }
    }

    /**
     * Starts invisible and is shown by other code through placeMsgView; its text comes from the
     * stored "MSGCONTENT" value at build time.
     */
    private fun createMsgView(parent: _FrameLayout): View {
        return with(parent) {
            frameLayout {
                placeMsgView = this
                visibility = View.INVISIBLE
                linearLayout {
                    orientation = LinearLayout.HORIZONTAL

                    gravity = Gravity.CENTER_VERTICAL
                    background = rectangleDrawable{
                        gradient {
                            startColor = Color.parseColor("#FF834D")
                            centerColor = Color.parseColor("#FF3333")
                            endColor = Color.parseColor("#FF834D")
                            orientation = GradientDrawable.Orientation.RIGHT_LEFT
                        }
                        val radiusDp = 10.dp2px()
                        radius {
                            val cornerRadius = radiusDp.toFloat()
                            topLeftRadius = cornerRadius
                            topRightRadius = cornerRadius
                            bottomLeftRadius = cornerRadius
                            bottomRightRadius = cornerRadius
                        }
                    }
                    imageView {
                        id = R.id.main_image
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        imageResource = R.drawable.icon_msg
                    }.lparams(width = 20.dp2px(), height = 20.dp2px()) {
                        leftMargin = 5.dp2px()
                        rightMargin = 5.dp2px()
                    }

                    marqueeTextView = MarqueeTextView(context).also {
                        addView(it)
                        // With the "needJoint" flag set, the message URL opens in a dialog;
                        // otherwise the message id event is posted and the URL opens in a separate
                        // web container.
                        it.setOnClickListener{
                            if(SP.getValue("needJoint",false))
                                showWebViewDialog(SP.getValue("msgUrl",""))
                            else{
                                EventBusHelper.post(EventMessage(EVENT_TAG.MSGID, SP.getValue("msgId","")))
                                RouteNav.WebContainer
                                    .with(SP.getValue("msgUrl",""))
                                    .startActivity(requireContext())
                            }
                        }
                        it.text = SP.getValue("MSGCONTENT","")
                    }.lparams(width = 0, height = wrapContent) {
                        weight = 1f
                    }
                    imageView {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        imageResource = R.drawable.icon_close
                        setOnClickListener {
                            // Clearing the stored content keeps the closed message from being
                            // filled back in when the banner is built again.
                            placeMsgView?.visibility = View.GONE
                            SP.putValue("MSGCONTENT","")
                        }
                    }.lparams(width = 16.dp2px(), height = 16.dp2px()){
                        rightMargin = 10.dp2px()
                        leftMargin = 5.dp2px()
                    }

                }.lparams(matchParent, 40.dp2px()) {
                    // The top padding belongs to the outer message container
                    this@frameLayout.setPaddingTop(44.dp2px())
                    leftMargin =  12.dp2px()
                    rightMargin =  12.dp2px()
                }

            }.lparams(matchParent, wrapContent)
        }
    }

    /**
     * Acts only while the error placeholder is showing: it hides it, shows the WebView again and
     * reloads the current page. Otherwise the call does nothing.
     */
    fun reload() {
        placeholderView?.run {
            if(isVisible){
                withWebView{
                    showPlaceholderView(false)
                    it.reload()
                }
            }
        }
    }

    private fun withWebView(block: (webView: WebView) -> Unit){
        webView?.run{
            block(this)
        }
    }

    /**
     * The placeholder and the WebView are always set opposite to each other, so exactly one of
     * them is visible when both exist.
     */
    fun showPlaceholderView(isShow: Boolean) {
        with(placeholderView){
           this?.isVisible = isShow
        }
        with(webView){
            this?.isVisible = !isShow
        }
    }
    internal fun checkNet(){
        // Shows a loading-type progress dialog with counts 0 of 0 while the check runs.
        showProgress(Params(0,0,TYPE.TYPE_LOADING,"检测网络中..."))
        // Waits one second, then makes a real request; any successful result reloads the page on
        // the main thread, a failure is only printed, and the progress dialog is closed in both
        // cases.
        Utils.runOnIoThread {
            val request = runCatching {
                delay(1000)
                AppRepository.fetchAppUpgradeInfo("1", 0)
            }
            request.exceptionOrNull()?.printStackTrace()
            request.getOrNull()?.let {
                withContext(Dispatchers.Main){
                    reload()
                }
            }
            dismissProgress()
        }
    }

    /**
     * Does nothing unless the fragment is a WebFragment.
     */
    fun checkUpgrade() {
        (fragment as? WebFragment)?.checkUpgrade(false)

    }

    /**
     * The confirm button posts the stored message id, the same event the banner posts when it
     * opens the URL in a container.
     */
    fun showWebViewDialog(msgUrl:String){
        WebMsgDialog.newBuilder(msgUrl)
            .okButton("我知道了") {
                EventBusHelper.post(EventMessage(EVENT_TAG.MSGID, SP.getValue("msgId", "")))
            }
            .build(requireContext())
            .show()
    }

    /**
     * Adds one layer with the given id, such as the background and progress ids that ProgressBar
     * looks up, using the drawable the block returns.
     */
    private fun createItem(builder: LayerDrawableBuilder, itemId:Int, block:()-> Drawable){
        builder.item {
            id = itemId
            drawable {
                block()
            }
        }
    }

    /**
     * The caller's settings are applied first and the 2 dp corner radius after them, so any radius
     * set by the caller is overwritten.
     */
    private fun createRectangleDrawable(builder:RadiusShapeBuilder.()->Unit): GradientDrawable {
        return rectangleDrawable {
            builder()
            radius {
                radius = 2f.dp2px()
            }
        }
    }

    /**
     * The scope is cancelled first so no queued dialog or toast work runs during teardown; for
     * that reason the dialogs are then dismissed directly, not through the scope.
     */
    fun onDestroy(){
        // Everything sits in one runCatching, so an exception in any step skips the steps after it
        // and is only printed.
        runCatching {
            lifecycleScope.cancel()
            instance.remove(tag)
            // Clears the shared bridge instance for the whole app, not just this helper's jsBridge
            // field.
            JsBridge.instance = null
            // The WebView is destroyed before the field is nulled, because clear() reaches it
            // through the field.
            clear()
            webView = null
            dismissAction()
            runCatching { progressDialog?.dismiss() }.exceptionOrNull()?.printStackTrace()
            if (mLoadingDialogShow) {
                mLoadingDialogShow = false
                loadingDialog.dismiss()
            }
            fragment = null
            splashImg = null
            fragmentNavigation = null
            placeMsgView = null
            marqueeTextView = null
        }.exceptionOrNull()?.printStackTrace()
    }

}
