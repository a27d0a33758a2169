/*
 * Exposes a set of native functions to a web page: each name the page's JavaScript can call is
 * bound to a handler that receives the call's arguments and an optional callback id. Most handlers
 * wrap the callback id with withCallback, which registers a response handler and hands the work a
 * forwarding callback; results are sent back on the UI thread and resolve or reject the page's
 * pending call by that id. Longer work runs in coroutines on the owner's lifecycleScope, often
 * through a WeakReference handed to launchWith or launchIO, so a discarded owner is not held and a
 * message is shown instead. registPlugin must run before the page calls in, and every registered
 * handler returns null, so results reach the page only through callbacks.
 */
package com.evmedex.im.view.web

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import com.fenlenor.extensions.getArray2List
import com.fenlenor.image.toByteArray
import com.fenlenor.router.Router
import com.fenlenor.util.AppUtil
import com.fenlenor.util.Security
import com.fenlenor.util.Utils
import com.fenlenor.utils.LogUtils
import com.evmedex.im.RouteNav
import com.evmedex.im.helper.DownloadHelper
import com.evmedex.im.helper.EVENT_TAG
import com.evmedex.im.helper.EventBusHelper
import com.evmedex.im.helper.EventMessage
import com.evmedex.im.helper.FileData
import com.evmedex.im.helper.WxHelper
import com.evmedex.im.helper.getJsonValue
import com.evmedex.im.helper.openFileBySystem
import com.evmedex.im.view.web.openPdf as openPdfTask
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.JsBridge
import com.evmedex.im.view.MainActivity
import com.evmedex.im.view.camera.BaseCameraWidget
import com.evmedex.im.view.setting.UserSettingActivity

import com.fenlenor.android.helper.withTopActivity

import java.lang.ref.WeakReference

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the bridge that handlers are registered on and the WebHelper owner whose lifecycleScope,
 * context and activity the handlers use.
 */
class NewJsBridgePluginManager(
    val jsBridge: JsBridge,
    val owner: WebHelper
) {
    private val pdfRegex = Regex("\\.pdf([?&].+)?$")
    val permissions = arrayOf(
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Calls with names not bound here fall to defJsPluginHandler, which rejects them. "openDoc"
     * and "fileContent" both go to the same handler, and this::uploadObs resolves to the
     * two-argument overload because the registration expects that shape.
     */
    fun registPlugin() {
        jsBridge.setDefaultJsPluginHandler(this::defJsPluginHandler)
        jsBridge.registJsPlugin("closeWebView", this::closeWebView)
        jsBridge.registJsPlugin("open", this::open)
        jsBridge.registJsPlugin("openDoc", this::fileContent)
        jsBridge.registJsPlugin("updateToken", this::updateToken)
        jsBridge.registJsPlugin("getToken", this::getToken)
        jsBridge.registJsPlugin("scanCode", this::scanCode)
        jsBridge.registJsPlugin("fileContent", this::fileContent)
        jsBridge.registJsPlugin("uploadObs", this::uploadObs)
        jsBridge.registJsPlugin("getLocation", this::getLocation)
        jsBridge.registJsPlugin("getWifiName", this::getWifiName)
        jsBridge.registJsPlugin("filePicker", this::filePicker)
        jsBridge.registJsPlugin("chooseFile", this::chooseFile)
        jsBridge.registJsPlugin("soundRecord", this::soundRecord)
        jsBridge.registJsPlugin("getImageFrame", this::getImageFrame)
        jsBridge.registJsPlugin("closeImageFrame", this::closeImageFrame)
        jsBridge.registJsPlugin("searchReGeocode", this::searchReGeocode)
        jsBridge.registJsPlugin("downloadFile", this::downloadFile)
        jsBridge.registJsPlugin("share", this::share)
        jsBridge.registJsPlugin("wxPlay", this::wxPlay)
        jsBridge.registJsPlugin("saveUserInfo", this::saveUserInfo)
        jsBridge.registJsPlugin("logout", this::logout)
        jsBridge.registJsPlugin("checkUpgrade", this::checkUpgrade)
        jsBridge.registJsPlugin("qxAuth", this::qxAuth)
        jsBridge.registJsPlugin("addressChoose", this::addressChoose)
        jsBridge.registJsPlugin("uploadGps", this::uploadGps)
        jsBridge.registJsPlugin("openMsgFloat", this::openMsgFloat)
        jsBridge.registJsPlugin("workMarkerFile", this::workMarkerFile)
        jsBridge.registJsPlugin("userSetting", this::userSetting)
        jsBridge.registJsPlugin("faceByMonitor", this::faceByMonitor)
        jsBridge.registJsPlugin("faceByAdd", this::faceByAdd)
        jsBridge.registJsPlugin("getAppInfo", this::getAppInfo)
    }

    /**
     * Answers only when a callback id is given, resolving with a JSON string of version code,
     * version name and a device name built as manufacturer, space, model, such as "ACME X1".
     */
    fun getAppInfo(args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            withCallback(cb) {
                val resObj = JSONObject()
                resObj.put("versionCode", AppUtil.getVersionCode())
                resObj.put("versionName", AppUtil.getVersionName())
                resObj.put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}")
                it.invoke(true, resObj.toString())
            }
        }
        return null
    }

    /**
     * The callback id only gates the call; no result is sent back. On a customized phone it
     * returns at once, and any exception while opening the settings screen is swallowed by
     * runCatching.
     */
    fun userSetting(args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            owner.runCatching {
                if (SP.isCustomizedPhone()) {
                    return null
                }
                val activity = requireActivity()
                val intent = Intent(activity, UserSettingActivity::class.java)
                val objInfo = args as? JSONObject
                // optString gives "" for a missing key, so both extras are always set when args is
                // a JSONObject.
                objInfo?.let { data ->
                    val phone = data.optString("phone")
                    val workCode = data.optString("workCode")
                    intent.putExtra("phone", phone)
                    intent.putExtra("workCode", workCode)
                }
                activity.startActivity(intent)
            }
        }
        return null
    }

    /**
     * Ignores its arguments and the callback id and just asks the owner to check for an upgrade.
     */
    fun checkUpgrade(args: Any?, cb: String?): String? {
        owner.checkUpgrade()
        return null
    }

    /**
     * Stores the workCode and token under the lastUser_ keys before posting, so anything handling
     * the LOGOUT event already sees the blank token.
     */
    fun saveUserInfo(args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            (args as? JSONObject)?.let { objInfo ->
                val workCode = objInfo.optString("workCode")
                val userToken = objInfo.optString("userToken")
                SP.putValue("lastUser_workCode", workCode)
                SP.putValue("lastUser_token", userToken ?: "")
                if (userToken.isNullOrBlank()) {
                    EventBusHelper.post(EventMessage(EVENT_TAG.LOGOUT))
                }
            }
        }
        return null
    }

    /**
     * Registers its own response handler instead of using withCallback, so WxHelper's result is
     * logged and passed to jsResolve or jsReject directly, without the UI-thread hop that
     * forwardCallback adds.
     */
    fun wxPlay(args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            val objInfo = args as? JSONObject
            objInfo?.let {
                val callback = jsBridge.addJsResponseHandler { isSuccess, data ->
                    LogUtils.e(isSuccess, data)
                    if (isSuccess) {
                        jsBridge.jsResolve(cb, data)
                    } else {
                        jsBridge.jsReject(cb, data)
                    }
                }
                WxHelper.play(it, callback)
            }
        }
        return null
    }

    /**
     * The action runs in the owner's lifecycleScope, so it is cancelled together with the owner.
     */
    fun scanCode(args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            withCallback(cb) { forwardCallback ->
                owner.lifecycleScope.launch { ScanCodeAction(this@NewJsBridgePluginManager, args, forwardCallback)() }
            }
        }
        return null
    }

    /**
     * Resolves with an empty string once the object is posted as a MSG event; any other argument
     * type is rejected with an error message.
     */
    fun openMsgFloat(args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            withCallback(cb) {
                if (args is JSONObject) {
                    EventBusHelper.post(EventMessage(EVENT_TAG.MSG, args))
                    it.invoke(true, "")
                } else {
                    it.invoke(false, "参数异常")
                }
            }
        }
        return null
    }

    /**
     * Replaces whatever BaseCameraWidget.onAnalyzer held, such as the analyzer installed by
     * registerAnalyzer, with one that passes each frame and its finish callback to a two-argument
     * closeImageFrame function.
     */
    fun closeImageFrame(args: Any?, cb: String?): String? {
        BaseCameraWidget.onAnalyzer = { bitmap, finish -> closeImageFrame(bitmap, finish) }
        return null
    }

    fun getImageFrame(args: Any?, cb: String?): String? {
        if (cb == null) return null
        // A weak reference lets the coroutine start only if the owner still exists; otherwise
        // launchWith shows the error message.
        val fg = WeakReference(owner)
        withCallback(cb) { forwardCallback ->
            launchWith(fg, "打开相机失败", block = { getImageFrame(this@NewJsBridgePluginManager, forwardCallback) })
        }
        return null
    }

    /**
     * Runs the monitoring task on the owner's lifecycleScope; its result reaches the page through
     * forwardCallback.
     */
    fun faceByMonitor(args: Any?, cb: String?): String? {
        if (cb == null) return null
        withCallback(cb) { forwardCallback ->
            owner.lifecycleScope.launch { faceByMonitorTask(this@NewJsBridgePluginManager, forwardCallback) }
        }
        return null
    }

    fun faceByAdd(args: Any?, cb: String?) :String?{
        if (cb == null) return null
        withCallback(cb) { forwardCallback ->
           owner.lifecycleScope.launch {
               faceByAddTask(forwardCallback)
           }
        }
        return null
    }

    /**
     * Returns fileUrl, falls back to tempFileUrl when fileUrl is null or empty, and returns ""
     * when the response is null or neither is set; for example fileUrl "" and tempFileUrl "t"
     * yield "t".
     */
    suspend fun uploadFileByOkhttp(
        name: String,
        dynamicParams: Map<String, String> = emptyMap(),
        filePath: String,
    ): String {
        return AppRepository.uploadFaceFile(name, dynamicParams, filePath)?.let {
            it.fileUrl.orEmpty().ifEmpty { it.tempFileUrl } ?: ""
        } ?: ""
    }

    fun registerAnalyzer() {
        // Each camera frame is sent back as Base64 and always recycled afterwards
        val analyzer: suspend (Bitmap, () -> Unit) -> Unit = { bmp, _ ->
            try {
                val bmpBuffer = bmp.toByteArray()
                val encodeStr = Security.Base64.encrypt(bmpBuffer)
                // Only the action runs on the main dispatcher; compressing and encoding stay on
                // the analyzer caller's context.
                withContext(Dispatchers.Main) {
                    RegisterAnalyzerAction(this@NewJsBridgePluginManager, encodeStr)()
                }
            } finally {
                if (!bmp.isRecycled) {
                    bmp.recycle()
                }
            }
        }
        BaseCameraWidget.onAnalyzer = analyzer
    }


    /**
     * Any action other than "start" is treated as a stop request; projectId is "" when absent.
     */
    fun soundRecord(args: Any?, cb: String?): String? {
        if (cb == null) return null
        val fg = WeakReference(owner)
        withCallback(cb) { forwardCallback ->
            (args as? JSONObject)?.let { data ->
                val isStart = data.optString("action") == "start"
                val isAsync = data.optString("isAsync") == "false"
                val projectId = data.optString("projectId")
                if (isStart) {
                    val res = launchWith(fg, "录音启动失败", block = { startSoundRecord(forwardCallback) })
                    // launchWith returns null only when the owner is gone, so the page gets a
                    // rejection with "false" in addition to the message shown.
                    if (res == null) {
                        forwardCallback(false, "false")
                    }
                } else {
                    launchWith(fg, "停止录音失败", block = { stopSoundRecord(isAsync, forwardCallback, this@NewJsBridgePluginManager, projectId) })
                }
            }
        }
        return null
    }

    /**
     * No callback is used. The three-argument downloadFile called inside is a separate function,
     * not this handler, and it runs on the IO dispatcher with the live owner.
     */
    fun downloadFile(args: Any?, cb: String?): String? {
        val fg = WeakReference(owner)
        (args as? JSONObject)?.let { objInfo ->
            launchIO(fg, "下载失败,请稍后重试!!") {
                downloadFile(it, objInfo, fg)
            }
        }
        return null
    }

    /**
     * Progress is forwarded through launchProgress on the owner's lifecycleScope. After the
     * download it waits 500 ms before dismissing the progress UI, then opens the file with the
     * system only when isPreview is true and a file was produced. It returns the input url
     * whatever happened.
     */
    suspend fun downloadForUrl(
        url: String,
        fileName: String,
        fg: WeakReference<WebHelper>,
        isPreview: Boolean
    ): String {
        val callback: suspend (Long, Long) -> Unit = { count, total -> launchProgress(owner.lifecycleScope, fg, count, total) }
        val info = DownloadHelper.downloadFile(url, fileName) { current, total ->
            callback(current, total)
        }
        delay(500L)
        fg.get()?.dismissProgress()
        if (isPreview) {
            info?.file?.let { file ->
                file.openFileBySystem()
            }
        }
        return url
    }

    /**
     * Same progress and dismissal flow as downloadForUrl, but for a batch; the list returned is
     * the same list that was passed in.
     */
    suspend fun downloadForUrls(
        urls: MutableList<String>,
        fg: WeakReference<WebHelper>
    ): MutableList<String> {
        val callback: suspend (Long, Long) -> Unit = { count, total -> launchProgress(owner.lifecycleScope, fg, count, total) }
        DownloadHelper.downloadFileBatch(urls, callback)
        delay(500L)
        fg.get()?.dismissProgress()
        return urls
    }

    /**
     * Runs the block on the IO dispatcher. A function type taking the helper as a parameter is
     * accepted where launchWith expects a receiver.
     */
    private fun launchIO(
        fg: WeakReference<WebHelper>,
        errMsg: String,
        block: suspend (WebHelper) -> Unit
    ) {
        launchWith(fg, errMsg, context = Dispatchers.IO, block = block)
    }

    /**
     * Reads the weak reference once. If the owner is alive, it launches the block in the owner's
     * scope on the given context (Main by default) and returns the owner, so callers can tell that
     * it started. Otherwise it shows errMsg and returns null.
     */
    private fun launchWith(
        fg: WeakReference<WebHelper>,
        errMsg: String,
        context: CoroutineContext = Dispatchers.Main,
        block: suspend WebHelper.() -> Unit
    ): WebHelper? {
        val helper = fg.get()
        if (helper != null) {
            helper.lifecycleScope.launch(context) {
                helper.block()
            }
            return helper
        } else {
            Utils.showMsg(errMsg)
        }
        return null
    }

    /**
     * Uses the "text" value as the chooser title when getJsonValue yields one, otherwise a fixed
     * default. When args is a JSONObject the share is launched and the method returns; any other
     * argument shows the failure message.
     */
    fun share(args: Any?, cb: String?): String? {
        (args as? JSONObject)?.let { objInfo ->
            val title = objInfo.getJsonValue<String>("text") { objJSON, key ->
                objJSON.getString(key)
            } ?: "分享到"
            val fileList = objInfo.getArray2List("paths")
            val job = owner.lifecycleScope.launch { ShareAction(fileList, this@NewJsBridgePluginManager, title)() }
            if (job != null) {
                return null
            }
        }
        Utils.showMsg("调用系统分享功能失败")
        return null
    }

    /**
     * The three-argument chooseFile called inside is a separate function; it runs on the IO
     * dispatcher with the handler and a weak reference to the owner.
     */
    fun chooseFile(args: Any?, cb: String?): String? {
        if (cb == null) {
            return null
        }
        val fg = WeakReference(owner)
        withCallback(cb) { jsHandler ->
            owner.lifecycleScope.launch(Dispatchers.IO) {
                chooseFile(args, jsHandler, fg)
            }
        }
        return null
    }

    /**
     * The array is passed to uploadObsWithPermission to be filled and is returned after
     * withTopActivity returns, so it holds whatever that call has added by then.
     */
    suspend fun uploadObs(aiParams: JSONObject, listFileData: List<FileData>, isSync: Boolean, fg: WeakReference<WebHelper>): JSONArray {
        val retJsList = JSONArray()
        withTopActivity {
            uploadObsWithPermission(it, aiParams, listFileData, isSync, fg, retJsList)
        }
        return retJsList
    }

    /**
     * Opens the picker on the IO dispatcher through launchIO; if the owner is gone, only a generic
     * error message is shown.
     */
    fun filePicker(args: Any?, cb: String?): String? {
        if (cb == null) {
            return null
        }
        val fg = WeakReference(owner)
        withCallback(cb) { jsHandler ->
            launchIO(
                fg,
                "出现异常,请稍后重试!!",
                block = { openFilePicker(args, jsHandler, fg) })
        }
        return null
    }

    /**
     * Same launch pattern as filePicker, with this manager passed to the work so it can use the
     * manager's helpers.
     */
    fun workMarkerFile(args: Any?, cb: String?): String? {
        if (cb == null) {
            return null
        }
        val fg = WeakReference(owner)
        withCallback(cb) { jsHandler ->
            launchIO(
                fg,
                "出现异常,请稍后重试!!",
                block = { workMarkerFile(this@NewJsBridgePluginManager, args, fg, jsHandler) })
        }
        return null
    }

    /**
     * Looks up the Wi-Fi name in a coroutine on the owner's lifecycleScope; the result goes back
     * through forwardCallback.
     */
    fun getWifiName(args: Any?, cb: String?): String? {
        if (cb == null) {
            return null
        }
        withCallback(cb) { forwardCallback ->
            owner.lifecycleScope.launch { wifiName(forwardCallback) }
        }

        return null
    }

    /**
     * Runs the location lookup on the main dispatcher and passes this manager so the task can use
     * the manager's helpers.
     */
    fun getLocation(args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            withCallback(cb) { jsHandler ->
                owner.lifecycleScope.launch(Dispatchers.Main) {
                    getLocation(this@NewJsBridgePluginManager, jsHandler)
                }
            }
        }
        return null
    }

    /**
     * The action gets only a weak reference to the owner, so a pending reverse-geocode search does
     * not keep the owner alive.
     */
    fun searchReGeocode(args: Any?, cb: String?): String? {
        if (cb == null) {
            return null
        }
        val fg = WeakReference(owner)
        withCallback(cb) { jsHandler ->
            owner.lifecycleScope.launch { SearchReGeocodeAction(fg, args, jsHandler)() }
        }
        return null
    }

    /**
     * Handles the page's upload call on the IO dispatcher; the suspend uploadObs overload above is
     * a separate helper.
     */
    fun uploadObs(args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            val fg = WeakReference(owner)
            withCallback(cb) { callback ->
                owner.lifecycleScope.launch(Dispatchers.IO) {
                    uploadObsFiles(args, this@NewJsBridgePluginManager, callback, fg)
                }
            }
        }
        return null
    }

    /**
     * Serves both the "openDoc" and "fileContent" names, reading on the IO dispatcher.
     */
    fun fileContent(args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            withCallback(cb) {
                owner.lifecycleScope.launch(Dispatchers.IO) {
                    readFileContent(args, it)
                }
            }
        }
        return null
    }

    /**
     * A null map gives null and an empty map gives "{}"; values are put as they are, so mapOf("a"
     * to 1) gives {"a":1}.
     */
    fun mapToJsonStr(map: Map<String, Any>?): String? {
        return map?.let {
            val jsonObj = JSONObject()
            it.forEach { entry ->
                jsonObj.put(entry.key, entry.value)
            }
            jsonObj.toString()
        }
    }


    /**
     * Every callback built here answers on the UI thread through respondToJs, resolving or
     * rejecting the page call with id cb. Only exceptions thrown while the handler runs are turned
     * into a rejection with the exception text; failures inside coroutines the handler launches
     * happen later and are not caught here.
     */
    private fun withCallback(cb: String, handler: ((Boolean, String?) -> Unit) -> Unit) {
        val callback = jsBridge.addJsResponseHandler { isSuccess, data ->
            if (isSuccess) {
                jsBridge.jsResolve(cb, data)
            } else {
                jsBridge.jsReject(cb, data)
            }
        }
        val forwardCallback: (Boolean, String?) -> Unit = { isSuccess, info ->
            Utils.runOnUiThread { respondToJs(this, callback, isSuccess, info) }
        }
        runCatching {
            handler.invoke(forwardCallback)
        }.onFailure {
            forwardCallback.invoke(false, it.toString())
        }
    }

    /**
     * Writes businessToken and tenantId with "" for missing values. When type is non-empty, the
     * token is also stored under a key named by type, for example type "abc" stores it under
     * "abc"; a failure of that extra write is ignored.
     */
    fun updateToken(args: Any?, cb: String?): String? {
        (args as? JSONObject)?.let { objInfo ->
            val type = objInfo.getJsonValue<String>("type") { obj, key ->
                obj.getString(key)
            }
            val token = objInfo.getJsonValue<String>("token") { obj, key ->
                obj.getString(key)
            }
            val tenantId = objInfo.getJsonValue<String>("tenantId") { obj, key ->
                obj.getString(key)
            }
            SP.putValue("businessToken", token ?: "")
            SP.putValue("tenantId", tenantId ?: "")
            type?.takeIf { it.isNotEmpty() }?.apply {
                runCatching {
                    SP.putValue(this, token)
                }
            }
        }
        return null
    }

    /**
     * args must be the key as a String; any other type fails the cast and the call is rejected
     * with the exception message. Otherwise it resolves with the stored value, which defaults to
     * "".
     */
    fun getToken(args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            withCallback(cb) { jsHandler ->
                val result = runCatching {
                    SP.getValue(args as String, "")
                }
                result.onFailure { jsHandler.invoke(false, it.message) }
                if (result.isSuccess) {
                    jsHandler.invoke(true, result.getOrThrow())
                }
            }
        }
        return null
    }

    /**
     * Rejects any call without a registered handler, with a message that includes the requested
     * name.
     */
    fun defJsPluginHandler(name: String, args: Any?, cb: String?): String? {
        if (!cb.isNullOrBlank()) {
            withCallback(cb) { forwardCallback ->
                forwardCallback.invoke(false, "不支持的方法: $name")
            }
        }
        return null
    }

    fun open(args: Any?, cb: String?): String? {
        (args as JSONObject).apply {
            val objUrl = this.getJsonValue<String>("url", "path") { obj, key ->
                obj.getString(key)
            } ?: ""
            val isClose = this.getJsonValue<Boolean>("close") { obj, key ->
                obj.getBoolean(key)
            } ?: false
            val title = this.getJsonValue<String>("title", "args") { obj, key ->
                obj.getString(key)
            } ?: ""
            val safeArea = this.getJsonValue<Boolean>("safeArea") { obj, key ->
                obj.getBoolean(key)
            } ?: false
            val external = this.getJsonValue<Boolean>("external") { obj, key ->
                obj.getBoolean(key)
            } ?: false
            if (external) {
                Router.on(Intent(Intent.ACTION_VIEW, Uri.parse(objUrl)))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .start(owner.requireContext())
            } else if (objUrl.startsWith("http://") || objUrl.startsWith("https://")) {
                if (pdfRegex.containsMatchIn(objUrl)) {
                    openPdf(objUrl)
                } else {
                    RouteNav.WebContainer.with(objUrl)
                        .title(title)
                        .safeArea(safeArea)
                        .startActivity(owner.requireContext())
                }
            } else {
                Utils.showMsg("暂不支持该操作")
            }
            if (isClose) {
                closeWebView(null, null)
            }
        }
        return null
    }

    /**
     * openPdfTask is the package-level openPdf imported under an alias, so this call does not
     * recurse.
     */
    private fun openPdf(url: String) {
        owner.lifecycleScope.launch {
            openPdfTask(url)
        }
    }

    fun closeWebView(args: Any?, cb: String?): String? {
        owner.closeWebView()
        return null
    }

    /**
     * Clears the saved user keys first. The new MainActivity is started before finishAffinity
     * finishes the current activity and those below it with the same affinity.
     */
    fun logout(args: Any?, cb: String?): String? {
        SP.putValue("lastUser_token", "")
        SP.putValue("lastUser_workCode", "")
        val activity = owner.requireActivity()
        val intent = Intent(activity, MainActivity::class.java)
        intent.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
        activity.finishAffinity()
        return null
    }

    /**
     * Fires a window CustomEvent named funName whose detail.message carries value, for page
     * listeners registered with addEventListener.
     */
    private fun runJsFun(funName: String, value: String) {
        // Both values are quoted as JS string literals so they cannot break out of the script
        owner.runJsCode("(()=>{  var event = new CustomEvent(${JSONObject.quote(funName)}, { detail: { message: ${JSONObject.quote(value)} } });  window.dispatchEvent(event);})()")
    }

    /**
     * Runs the authorization work on the IO dispatcher; the result reaches the page through the
     * handler.
     */
    fun qxAuth(args: Any?, cb: String?): String? {
        if (cb == null) {
            return null
        }
        withCallback(cb) { jsHandler ->
            owner.lifecycleScope.launch(Dispatchers.IO) {
                qxAuth(jsHandler)
            }
        }
        return null
    }

    /**
     * Runs on the owner's lifecycleScope with the default dispatcher of that scope and passes the
     * raw arguments through.
     */
    fun addressChoose(args: Any?, cb: String?): String? {
        if (cb == null) {
            return null
        }
        withCallback(cb) { jsHandler ->
            owner.lifecycleScope.launch {
                addressChoose(args, jsHandler)
            }
        }
        return null
    }

    /**
     * Runs block on the main dispatcher with the receiver callback as its argument and returns the
     * block's result to the suspended caller.
     */
    suspend fun <R> ((Boolean, String?) -> Unit).runWithMain(
        block: (callback: (Boolean, String?) -> Unit) -> R,
    ): R {
        return withContext(Dispatchers.Main) {
            block(this@runWithMain)
        }
    }

    /**
     * Uses isNullOrEmpty, so a whitespace-only callback id passes here, unlike in the handlers
     * that use isNullOrBlank.
     */
    fun uploadGps(args: Any?, cb: String?): String? {
        if (!cb.isNullOrEmpty()) {
            val fg = WeakReference(owner)
            withCallback(cb) { jsHandler ->
                owner.lifecycleScope.launch(Dispatchers.IO) {
                    uploadGpsFiles(args, this@NewJsBridgePluginManager, jsHandler, fg)
                }
            }
        }
        return null
    }
}
