/*
 * Wraps the platform notification APIs for the process-wide context from ContextHolder, covering
 * channel lookup and creation, enabled-state checks, posting behind a runtime permission request,
 * and opening the system notification settings. Every call fetches a fresh
 * NotificationManagerCompat, so nothing is cached between calls. Posting goes from notifyCompat
 * into notify, which asks for POST_NOTIFICATIONS through the top activity when the permission is
 * missing. The settings helpers build an intent, wait for the screen to return, then re-read the
 * enabled state.
 */
package com.fenlenor.android.helper

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.extensions.withTopActivity
import com.fenlenor.router.Router
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.PhoneUtil

object NotificationHelper {
    fun getNotificationManager(): NotificationManagerCompat = NotificationManagerCompat.from(ContextHolder.get())

    fun cancel(id: Int) = getNotificationManager().cancel(id)
    fun cancelAll() = getNotificationManager().cancelAll()

    fun getNotificationChannel(channelId: String) =
        getNotificationManager().getNotificationChannel(channelId)

    /**
     * The settings screen's result code is ignored; the return value is whatever
     * areNotificationsEnabled reports once the screen has returned.
     */
    suspend fun coStartNotificationSettingActivity(activity: FragmentActivity): Boolean {
        Router.on(createNotificationSettingActivityIntent(activity.packageName)).coStartForResult(activity)
        return isNotificationEnabled()
    }

    suspend fun coStartNotificationSettingActivity(fragment: Fragment): Boolean {
        Router.on(createNotificationSettingActivityIntent(fragment.requireActivity().packageName))
            .coStartForResult(fragment)
        return isNotificationEnabled()
    }

    fun isNotificationChannelGroupEnabled(channelGroupID: String): Boolean {
        // When notifications are disabled for the whole app, every group counts as disabled.
        if (!isNotificationEnabled()) return false
        return runCatching {
            // A missing group gives null, and null == false is false, so unknown groups report
            // false; any thrown exception is printed and also yields false.
            getNotificationManager().getNotificationChannelGroup(channelGroupID)?.isBlocked == false
        }.onFailure {
            it.printStackTrace()
        }.getOrDefault(false)
    }

    fun isNotificationEnabled() = getNotificationManager().areNotificationsEnabled()

    fun newNotificationBuilder(
        ctx: Context,
        channelID: String,
        channelName: String = channelID,
        importance: Int = NotificationManager.IMPORTANCE_DEFAULT
    ): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager: NotificationManagerCompat = getNotificationManager()
            // Only a missing channel is created, so a later call with a different name or
            // importance leaves the existing channel unchanged; below API 26 no channel is made,
            // but the ID still goes to the builder.
            if (manager.getNotificationChannel(channelID) == null)
                manager.createNotificationChannel(
                    NotificationChannel(channelID, channelName, importance)
                )
        }
        return NotificationCompat.Builder(ctx, channelID)
    }

    suspend fun notify(id: Int, notification: Notification): Boolean {
        if (PermissionManager.hasAllPermissions(Manifest.permission.POST_NOTIFICATIONS)) {
            getNotificationManager().notify(id, notification)
            return true
        } else {
            // Without the permission, this suspends while the top activity requests it; a denial
            // returns null from the block, and the elvis turns any null from withTopActivity into
            // false.
            return withTopActivity {
                val granted = PermissionManager.coRequestAllPermissions(
                    it, "请授予通知权限，以便正常使用应用内消息推送功能。", Manifest.permission.POST_NOTIFICATIONS,
                )
                if (granted) {
                    getNotificationManager().notify(id, notification)
                    true
                } else null
            } ?: false
        }
    }

    suspend fun notifyCompat(id: Int, notification: Notification): Boolean {
        // From API 33, which brought POST_NOTIFICATIONS, posting goes through the permission check.
        // Below 33 it posts directly and always reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return notify(id, notification)
        } else {
            (ContextHolder.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(id, notification)
            return true
        }
    }

    fun createNotificationSettingActivityIntent(packageName: String): Intent {
        val intent = Intent()
        // API 26 and up opens the app's notification settings page, passing the package and UID
        // under the older extra keys as well as EXTRA_APP_PACKAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_uid", PhoneUtil.getUID(packageName))
            intent.putExtra("app_package", packageName)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            // Older versions fall back to the app details screen, addressed by a URI such as
            // "package:com.example.app".
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:" + packageName)
        }
        return intent
    }
}
