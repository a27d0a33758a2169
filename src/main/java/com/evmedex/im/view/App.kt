package com.evmedex.im.view

import android.app.Application
import com.tencent.mmkv.MMKV

/**
 * The Application named in the manifest.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        MMKV.initialize(this)
    }

    companion object {
        private var app: App? = null

        fun getApp(): App? = app

        /** The store behind model/SP; usable once onCreate has initialised MMKV. */
        val mmkv: MMKV get() = MMKV.defaultMMKV()
    }
}
