/*
 * Runs a foreground service that keeps a notification up while the app works in the background
 * and, for ACTION_PROJECTION_SCREEN, drives a ScreenProjection. The companion start() raises the
 * running flag before sending the intent, and onDestroy lowers it again. onStartCommand stores the
 * intent's action in a companion field that startMediaProjectionForeground reads to pick
 * foreground service types, so the action must be stored first. stop() compares its argument with
 * that stored action before stopping.
 */
package com.evmedex.im.service

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.evmedex.im.R
import common.AppContext
import common.SafeCall
import media.ScreenProjection
import notification.NotificationHelper
import java.util.concurrent.atomic.AtomicBoolean

open class BackgroundService : Service() {

    companion object {

        /**
         * Set as soon as start() is called, before the service has run, so isRunning can be true
         * while a start is still pending; cleared by onDestroy or a failed start.
         */
        private val running = AtomicBoolean(false)
        val isRunning: Boolean
            get() = running.get()

        /**
         * Held in the companion, so it outlives each service instance; onDestroy sets it to an
         * empty string rather than null.
         */
        private var action: String? = null
        val Action: String?
            get() = action

        /**
         * A given config alone prepares the intent, so an action it leaves unset reaches
         * onStartCommand as null and takes the default branch.
         */
        fun start(
            context: Context = AppContext.get(),
            config: ((Intent) -> Unit)? = null,
        ) {
            running.set(true)
            try {
                Intent(context, BackgroundService::class.java)
                    .also {
                        if (config != null) {
                            config(it)
                        } else {
                            it.action = "ACTION_DEFAULT"
                        }
                    }
                    .let {
                        // From API 26 a service started this way must call startForeground within
                        // a few seconds, which onStartCommand does for every non-null intent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(it)
                        } else {
                            context.startService(it)
                        }
                    }
            } catch (e: Throwable) {
                // A failed start, such as one the platform refuses while the app is in the
                // background, clears the flag so a later start() can try again.
                running.set(false)
            }
        }

        // Stops the service when no action is given, the action is blank or it matches the running one.
        fun stop(
            context: Context = AppContext.get(),
            action: String? = "ACTION_DEFAULT",
        ) {
            // For example, stop() with the default ACTION_DEFAULT returns here while
            // ACTION_PROJECTION_SCREEN is stored, so an ongoing screen share keeps running.
            if (action !=null && (action.isNotBlank() && action != Action)) {
                return
            }

            Intent(context, BackgroundService::class.java)
                .also { context.stopService(it) }
        }
    }

    /**
     * Lazy, so a ScreenProjection is only created once a projection intent arrives or onDestroy
     * finds that action stored.
     */
    private val service: ScreenProjection by lazy {
        ScreenProjection()
    }

    override fun onDestroy() {
        running.set(false)
        stopForeground(1)

        // Read before the field is cleared below; reversing the two would skip stopping the
        // projection.
        if (Action == "ACTION_PROJECTION_SCREEN") {
            service.stop()
        }

        action =""

        SafeCall
            .runCatching {
                NotificationHelper.release()
            }
            .onFailure {
                it.printStackTrace()
            }

        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {

        // A null intent, which the system can pass when restarting the service, updates neither
        // the action nor the foreground notification.
        intent?.also {
            action = it.action
            when (it.action) {
                "ACTION_PROJECTION_SCREEN" -> {
                    startMediaProjectionForeground("正在使用屏幕共享")
                    // Started after startForeground has declared the media projection type, which
                    // media projection requires from API 29.
                    service.start(it)
                }
                else -> {
                    startMediaProjectionForeground()
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun startMediaProjectionForeground(content: String = "运行中...") {
        val notification = NotificationHelper.createBuilder(
            context = this,
            channelId = "background_service"
        ).apply {
            setSmallIcon(R.mipmap.logo)
            setContentTitle(getString(R.string.app_name))
            setContentText(content)
        }.build()

        val api = Build.VERSION.SDK_INT
        when {
            // The types passed must be declared for this service in the manifest, or
            // startForeground throws. So does media projection without the screen capture consent
            // (ACTION_PROJECTION_SCREEN), and camera or microphone without their permission.
            api >= 30 -> {
                // For example, with ACTION_PROJECTION_SCREEN stored, camera granted and microphone
                // denied, the types are MEDIA_PROJECTION or CAMERA.
                startForeground(
                    1001,
                    notification,
                    (if (Action == "ACTION_PROJECTION_SCREEN") ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0) or
                            (if (granted(Manifest.permission.CAMERA)) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
                            (if (granted(Manifest.permission.RECORD_AUDIO)) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
                )
            }
            // API 29 has no camera or microphone service types to combine, so only media
            // projection is declared, whatever the action.
            api >= 29 -> {
                startForeground(
                    1001,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                )
            }
            else -> {
                startForeground(1001, notification)
            }
        }
    }
}
