package com.fenlenor.util

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.router.Router

/**

All tool methods on notification,You can use [notify] check Permission and [notify].
 */
object NotificationUtil {

    /**

    Get notification permissions.

    non-block, jump guide to notification management

    @param [activity] notification boss Activity  require not null
     */
    suspend fun coStartNotificationSettingActivity(activity: FragmentActivity): Boolean {
        // The settings screen's result is ignored. The method returns whether notifications are
        // enabled after the user comes back from it.
        val intent = createNotificationSettingActivityIntent(activity.packageName)
        Router.on(intent)
            .coStartForResult(activity)
        return isNotificationEnabled()
    }

    /**
     * This overload matches the activity version but hosts the result callback on the fragment.
     * requireActivity() throws if the fragment is not attached.
     */
    suspend fun coStartNotificationSettingActivity(fragment: Fragment): Boolean {
        val intent = createNotificationSettingActivityIntent(fragment.requireActivity().packageName)
        Router.on(intent)
            .coStartForResult(fragment)
        return isNotificationEnabled()
    }

    /**

    notification channel group is enabled.

    @param [channelGroupID] notification channel group ID.
    @return [Boolean] 【true】 ( ON) 【false】 (OFF)
     */
    fun isNotificationChannelGroupEnabled(channelGroupID: String): Boolean {
        // A group never counts as enabled while the app's notifications are turned off as a whole.
        if (!isNotificationEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return (ContextHolder.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .run {
                // An unknown group ID or any exception from the lookup reports the group as
                // disabled.
                try {
                    this.getNotificationChannelGroup(channelGroupID)
                        ?.let { !it.isBlocked } ?: false
                } catch (ignore: Exception) {
                    false
                }
            }
    }

    /**

    Check the notification is close or on

    @return [Boolean] 【true】 ( ON) 【false】 (OFF)
     */
    fun isNotificationEnabled(): Boolean = NotificationManagerCompat.from(ContextHolder.get()).areNotificationsEnabled()

    /**

    Create a new notification channel and get a NotificationCompat.Builder

    @param [ctx] [context] for create channelID.
    @param [channelID] notification channel ID.
    @param [channelName] notification channel Name. default is [notification channel ID]
    @param [importance] notification channel importance,From [NotificationManager.IMPORTANCE_NONE] to [NotificationManager.IMPORTANCE_HIGH],
    Default is [NotificationManager.IMPORTANCE_DEFAULT].

    @return [NotificationCompat.Builder] builder for the channel

    @sample [example]> val builder = newNotificationBuilder(context,"channel_ID").setContentTitle("Title").setContentText("text").setSmallIcon(R.mipmap.ic_launcher)
     */
    fun newNotificationBuilder(
        ctx: Context,
        channelID: String,
        channelName: String = channelID,
        importance: Int = NotificationManager.IMPORTANCE_DEFAULT
    ): NotificationCompat.Builder {
        // Notification channels exist only from API 26. Below that, the builder receives the
        // channel ID but no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(ctx)
                .apply {
                    // An existing channel is left untouched, so a different name or importance
                    // passed for the same ID has no effect.
                    if (this.getNotificationChannel(channelID) == null) {
                        this.createNotificationChannel(
                            NotificationChannel(
                                channelID,
                                channelName,
                                importance
                            )
                        )
                    }
                }
        }
        return NotificationCompat.Builder(ctx, channelID)
    }

    /**

    if no permission,auto apply the notification permission then notify.

    non-block

    @param [id] notification id.
    @param [notification] notification to show if authorized.
    @return [Boolean] notify result 【true】 or 【false】
     */
    suspend fun notify(id: Int, notification: Notification): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip
        // straight to posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !PermissionManager.hasAllPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            // The permission request needs a ComponentActivity on top. With none, for example
            // while the app is in the background, nothing is requested and false is returned.
            val activity = LifecycleManager.topActivity.filter { it is ComponentActivity }
                .let { if (it.isPresent) it.get() as ComponentActivity else null }
            if (activity != null && PermissionManager.coRequestAllPermissions(activity, "请授予通知权限，以便正常使用应用内消息推送功能。", Manifest.permission.POST_NOTIFICATIONS)) {
                NotificationManagerCompat.from(ContextHolder.get()).notify(id, notification)
                return true
            } else {
                return false
            }
        }
        // Here true means the notify call was made. It can still be hidden if the user turned
        // notifications off in settings.
        NotificationManagerCompat.from(ContextHolder.get()).notify(id, notification)
        return true

    }

    /**

    Set the page to the app internal notification settings
     */
    private fun createNotificationSettingActivityIntent(packageName: String): Intent =
        Intent().apply {
            when {
                // Branches are checked from highest SDK down, and the first match wins. Lowering a
                // threshold above another would shadow it.
                PhoneUtil.getPhoneSDK() >= Build.VERSION_CODES.LOLLIPOP -> {
                    // 5.0
                    action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    putExtra("app_package", packageName);
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                    putExtra("app_uid", PhoneUtil.getUID(packageName));

                }
                // 4.4 (19)
                PhoneUtil.getPhoneSDK() >= Build.VERSION_CODES.KITKAT -> {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                    addCategory(Intent.CATEGORY_DEFAULT);
                    data = Uri.parse("package:$packageName")
                }
                // 2.3 (9)
                PhoneUtil.getPhoneSDK() >= Build.VERSION_CODES.GINGERBREAD -> {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                    data = Uri.fromParts("package", packageName, null);
                }
                else -> {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                    putExtra("com.android.settings.ApplicationPkgName", packageName);
                }
            }
        }

    /**

    cancel a notification.

    @param [id] notification id.
     */
    fun cancel(id: Int) {
        NotificationManagerCompat.from(ContextHolder.get()).cancel(id)
    }

    /**

    cancel all notification.
     */
    fun cancelAll() {
        NotificationManagerCompat.from(ContextHolder.get()).cancelAll()
    }
}
