/*
 * Hosts a web page through a WebHelper and passes app events into it. createView builds the helper
 * once, registers the fragment on the event bus and defers SDK setup, while onDestroyView
 * unregisters it, clears the shared bridge and tears the helper down. Bus events reload the page,
 * show or hide a message bar whose fields are also saved to SP, or call the page's logout plugin.
 * Upgrade effects from the view model open a full-screen upgrade dialog.
 */
package com.evmedex.im.view.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels

import com.fenlenor.android.mvi.BaseMviFragment
import com.fenlenor.android.mvi.Effect
import com.fenlenor.utils.LogUtils
import com.evmedex.im.R
import com.evmedex.im.helper.EVENT_TAG
import com.evmedex.im.helper.EventBusHelper
import com.evmedex.im.helper.EventMessage
import com.evmedex.im.helper.getJsonValue
import com.evmedex.im.location.LocationHelper
import com.evmedex.im.model.SP
import com.evmedex.im.model.network.AppUpgrade
import com.evmedex.im.view.App
import com.evmedex.im.view.JsBridge
import com.evmedex.im.view.WebActivity
import com.evmedex.im.view.dialog.appUpgrade.AppUpgradeContract
import com.evmedex.im.view.dialog.appUpgrade.AppUpgradeDialog
import com.evmedex.im.view.splash.SplashContract

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class WebFragment : BaseMviFragment<WebContract.State, WebViewModel>() {

    override val viewModel: WebViewModel by viewModels()

    override fun renderViewState(state: WebContract.State) {
    }

    private var webHelper: WebHelper? = null
    override fun onBackPressed(): Boolean {
        // The helper gets the back press first, and the base class handles it only when the helper
        // is null or returns false.
        return webHelper?.onBackPressed() == true || super.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        JsBridge.instance = null
        // Assistant location is stopped only when the host activity is a WebActivity.
        if (activity is WebActivity) {
            LocationHelper.aMapLocationClient.stopAssistantLocation()
        }

        // This pairs with the register call in createView, so each view lifetime has exactly one
        // bus registration.
        EventBusHelper.unRegister(this)
        webHelper?.onDestroy()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val arguments = this.arguments ?: Bundle.EMPTY
        EventBusHelper.register(this)
        // The helper outlives view recreation and is built once per fragment; navigation is null
        // when requireParentFragmentNavigation throws.
        if (webHelper == null) {
            val navigation =
                runCatching { requireParentFragmentNavigation() }.getOrNull()
            webHelper = WebHelper(
                this,
                navigation,
            )
        }
        return webHelper!!.createView(arguments).also {
            webHelper?.webView
            // View.post queues SDK initialization on the main thread to run after view creation
            // returns.
            it.post { App.getApp()?.initSDk() }
        }
    }

    /**
     * MAIN delivery lets the handlers below touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventMessage) {
        when (event.tag) {
            EVENT_TAG.NETWORK_ENABLE -> {
                (event.message as? Boolean?)?.let { enable ->
                    if (enable) {
                        webHelper?.reload()
                    }
                }
            }
            EVENT_TAG.MSGID -> (event.message as? String?)?.let { msgId ->
                LogUtils.e("onEvent=======MSGID: $msgId")
                webHelper?.placeMsgView?.visibility = View.INVISIBLE
                webHelper?.runJsCode("window.onMsgChange(${JSONObject.quote(msgId)});")
                SP.putValue("MSGCONTENT","")
            }

            EVENT_TAG.MSG -> (event.message as? JSONObject)?.let {
                LogUtils.e("onEvent=========MSG: $it")
                // Missing fields fall back to defaults, so {"title":"Hi"} stores needJoint false
                // and empty url and id.
                val title = it.getJsonValue("title") { json, name -> json.getString(name) } ?: String()
                val needJoint = it.getJsonValue("needJoint") { json, name -> json.getBoolean(name) } ?: false
                val url = it.getJsonValue("url") { json, name -> json.getString(name) } ?: String()
                val id = it.getJsonValue("id") { json, name -> json.getString(name) } ?: String()
                webHelper?.marqueeTextView?.text = title
                SP.putValue("MSGCONTENT", title)
                SP.putValue("needJoint", needJoint)
                SP.putValue("msgUrl", url)
                SP.putValue("msgId", id)
                webHelper?.placeMsgView?.visibility = View.VISIBLE

            }
            // The page's saveUserInfo with an empty token: the logout plugin's own steps.
            EVENT_TAG.LOGOUT -> webHelper?.jsBridge?.callJsPlugin("logout", null, null)
        }
    }

    override fun onLowMemory() {
        webHelper?.onLowMemory()
        super.onLowMemory()
    }

    override fun renderViewEffect(effect: Effect) {
        // Only upgrade effects are handled here, and every other effect goes to the base class.
        when (effect) {
            is SplashContract.ViewEffect.AppUpgradeEffect -> {
                handleAppUpgrade(effect.appUpgrade)
            }
            else -> {
                super.renderViewEffect(effect)
            }
        }
    }

    private fun handleAppUpgrade(appUpgrade: AppUpgrade) {
        // The version is appended with no separator, so "App" and "2.1" give "App2.1".
        val appName = buildString {
            append(getString(R.string.app_name))
            if (!appUpgrade.versionName.isNullOrBlank()) {
                append(appUpgrade.versionName)
            }
        }
        val viewState = AppUpgradeContract.ViewState(
            appName,
            appUpgrade.apkUrl.orEmpty(),
            appUpgrade.updateContent.orEmpty(),
            appUpgrade.isForceUpdate == 0,
        )
        // Neither the back key nor an outside touch can close the dialog.
        AppUpgradeDialog(viewState)
            .isBackKeyCancelable(false)
            .widthMatchParent()
            .heightMatchParent()
            .isTouchOutsideCancelable(false)
            .show(this)
    }

    /**
     * This forwards to the view model, which skips the check while an upgrade dialog is already
     * showing.
     */
    fun checkUpgrade(showToast: Boolean = true) {
        viewModel.checkUpgrade(showToast)
    }
}
