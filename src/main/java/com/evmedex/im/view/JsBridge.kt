package com.evmedex.im.view

import com.fenlenor.android.manager.NavigationBarManager
import com.fenlenor.extensions.px2dp
import com.fenlenor.log.Logger
import com.fenlenor.util.RandomUtil
import com.fenlenor.utils.LogUtils
import java.net.URLDecoder
import org.json.JSONObject

class JsBridge(val evalJs: (String) -> Unit) {

    companion object {
        var instance: JsBridge? = null
        private val jsPluginRegex = "jsbridge://(\\w+)\\?q=(.+)".toRegex()
    }

    /**
     * Keyed by the 16-character ids from addJsCallback; an entry is removed by callJsCallback when
     * a jscallback request with that id arrives.
     */
    private val jsCallbacks: MutableMap<String,(success:Boolean, data:String?)->Unit> = mutableMapOf()
    private val jsPlugins: MutableMap<String,(args:Any?, cb:String?)->String?> = mutableMapOf()
    /**
     * Same shape as jsCallbacks, but fired from Kotlin through callJsResponseHandler rather than
     * by a page request.
     */
    private val jsResponseHandler: MutableMap<String,(success:Boolean, data:String?)->Unit> = mutableMapOf()
    private var defJsPluginInvoke:((name:String, args:Any?, cb:String?)->String?)?=null

    init {
        // evalJs runs during construction, so it must already be usable when the bridge is
        // created.
        injectJsBridgeScript()
    }

    fun addJsCallback(jsCallback: (success:Boolean, data:String?)->Unit):String{
        val id = RandomUtil.getRandomString(16)
        registJsCallback(id,jsCallback)
        return id
    }

    fun addJsResponseHandler(jsCallback: (success:Boolean, data:String?)->Unit):String{
        val id = RandomUtil.getRandomString(16)
        registJsResponseHandler(id,jsCallback)
        return id
    }

    fun callJsResponseHandler(id:String, success:Boolean, result:String?){
        // remove returns the handler and drops it in one step, so a second call with the same id,
        // or an unknown id, does nothing.
        jsResponseHandler.remove(id)?.invoke(success, result)
    }

    fun registJsResponseHandler(id:String, jsCallback: (success:Boolean, data:String?)->Unit){
        jsResponseHandler[id]=jsCallback
    }

    /**
     * Handles a "jsbridge://<action>?q=<url-encoded json>" request from the page.
     * Returns true when the url was a bridge request.
     */
    fun invoke(url:String):Boolean{
        var result = jsPluginRegex.find(url)
        if(result !=null){
            val action = result.groups?.get(1)?.value?:""
            val jsonFormat = result.groups?.get(2)?.value?:""
            var json = URLDecoder.decode(jsonFormat, "UTF-8")
            // org.json throws JSONException here if the decoded text is not a JSON object, and
            // getString below throws if name is missing; neither exception is caught in this
            // method.
            var obj = JSONObject(json)
            Logger.d(action,json)

            if(action=="jsPlugin"){
                val name = obj.getString("name")
                val args = getJsonValue(obj, "args") { jsonObj, key -> jsonObj.get(key) }
                val cb = getJsonValue(obj, "cb") { jsonObj, key -> jsonObj.getString(key) }
                callJsPlugin(name, args, cb)
            }
            else if(action=="jscallback"){
                val id = getJsonValue(obj, "id") { jsonObj, key -> jsonObj.getString(key) } ?: ""
                // Only an integer 1 counts as success; a missing key gives false.
                val success = getJsonValue(obj, "success") { jsonObj, key -> jsonObj.getInt(key) == 1 } ?: false
                val value = getJsonValue(obj, "value") { jsonObj, key -> jsonObj.getString(key) }
                callJsCallback(id, success, value)
            }
            // Every matched url returns true, including actions other than the two handled above.
            return true
        }
        return false
    }

    private fun callJsCallback(id:String, success: Boolean, data:String?){
        jsCallbacks.remove(id)?.invoke(success, data)
    }

    fun jsReject(cb:String?, result: String?){
        if(cb!=null && cb.isNotBlank() && result!=null){
            LogUtils.e("失败jsReject", result)
            // For example, result 42 or {"a":1} is inserted as raw JS, while ok is quoted into the
            // literal "ok".
            if(isJsString(result)){
                evalJs("window.jsReject && window.jsReject(${JSONObject.quote(cb)}, ${JSONObject.quote(result)});")
            }else{
                evalJs("window.jsReject && window.jsReject(${JSONObject.quote(cb)}, $result);")
            }
        }
    }

    // Anything that doesn't look like a JSON object/array or a number is passed to JS as a string literal.
    private fun isJsString(value: String):Boolean{
        val isJson = value.startsWith("{") || value.startsWith("[")
        val isNumber = value.toDoubleOrNull()!=null
        return !isJson && !isNumber
    }

    fun jsResolve(cb:String?, result: String?){
        if(cb!=null && cb.isNotBlank() && result!=null){
            LogUtils.e("成功jsResolve", result)
            if(isJsString(result)){
                evalJs("window.jsResolve && window.jsResolve(${JSONObject.quote(cb)}, ${JSONObject.quote(result)});")
            }else{
                evalJs("window.jsResolve && window.jsResolve(${JSONObject.quote(cb)}, $result);")
            }
        }
    }

    fun registJsCallback(id:String, jsCallback: (success:Boolean, data:String?)->Unit){
        jsCallbacks[id] = jsCallback
    }

    fun registJsPlugin(name:String, invoke:(args:Any?, cb:String?)->String?){
        jsPlugins[name]=invoke
    }

    fun setDefaultJsPluginHandler(handler:(name:String, args:Any?, cb:String?)->String?){
        defJsPluginInvoke = handler
    }

    fun callJsPlugin(name:String, args: Any?, cb: String?){
        // Lookup order: a handler registered under this name, then the default handler, then a
        // fixed message resolved to the page.
        var func = jsPlugins[name]
        if(func==null){
            defJsPluginInvoke?.let {
                try {
                    jsResolve(cb, it(name, args, cb))
                } catch (e: Exception) {
                    e.printStackTrace()
                    jsReject(cb, e.toString())
                }
                return
            }
            jsResolve(cb, "jsPlugin $name no found")
            return
        }
        try {
            // The handler's return value is what the page receives; a null return sends nothing,
            // because jsResolve skips null results.
            jsResolve(cb, func(args, cb))
        } catch (e: Exception) {
            e.printStackTrace()
            jsReject(cb, e.toString())
        }
    }

    private fun <T> getJsonValue(jsonObj: JSONObject, name: String, getter: (jsonObj: JSONObject, name: String) -> T): T? {
        // Returns null for absent keys so optional fields such as cb do not throw; a present key
        // of the wrong type still throws from the getter.
        if (jsonObj.has(name)) {
            return getter(jsonObj, name)
        }
        return null
    }

    fun injectJsBridgeScript(){
        // The !window.jsBridge guard makes repeated injection a no-op, so onJsBridgeReady is
        // dispatched only on the first run in a page context.
        evalJs("""
            if (!window.jsBridge) {
              window.jsBridge = {};
              window.jsBridge.platform = {
                isAndroid: true,
                isIOS: false,
              };
              window.jsBridge.safeArea = {
                top: 0,
                bottom: ${NavigationBarManager.navigationBarHeight.px2dp()},
                left: 0,
                right: 0,
              };
              window.dispatchEvent(new Event('onJsBridgeReady'));
            }
        """.trimIndent());
    }
}
