package com.evmedex.im.view

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.evmedex.im.RouteRuleTable
import com.evmedex.im.helper.MessageHandler
import com.evmedex.im.helper.NetWorkHelper
import com.evmedex.im.helper.PhoneStateHelper
import com.evmedex.im.helper.UMengHelper
import com.evmedex.im.model.SP
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.ScreenFitHelper
import com.tencent.mmkv.MMKV

/**
 * The Application named in the manifest: the one-time setup of the process.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        ContextHolder.set(this)
        LifecycleManager.init(this)
        RouteRuleTable.addRuleTable()
        // The layouts' pt sizes are points of a 375 x 667 design.
        ScreenFitHelper.setDesignSize(375f, 667f).setMode(ScreenFitHelper.MODE_WIDTH).activate()
        MMKV.initialize(this)
        UMengHelper.preInit()
        // WebActivity's face re-check reads when the app went to the background; it is read on
        // resume, before the app counts as back in front.
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    SP.putValue("app_isBack", true)
                    SP.putValue("app_lastBackTime", System.currentTimeMillis())
                }
                Lifecycle.Event.ON_RESUME -> SP.putValue("app_isBack", false)
                else -> {}
            }
        })
    }

    /**
     * Started by the web home page once it shows: push (and its notification permission prompt),
     * the network watcher and the phone-state receiver (which asks its permission from the page's
     * activity).
     */
    fun initSDk() {
        UMengHelper.init(this)
        MessageHandler.tryShowNotification()
        NetWorkHelper.register()
        (LifecycleManager.topActivity.orNull() as? ComponentActivity)?.let {
            PhoneStateHelper.registerPhoneStateReceiver(it)
        }
    }

    companion object {
        private var app: App? = null

        fun getApp(): App? = app

        /** The store behind model/SP; usable once onCreate has initialised MMKV. */
        val mmkv: MMKV get() = MMKV.defaultMMKV()
    }
}
