/*
 * Opens the system package installer for an APK file path. PhoneAppStarter turns the path and
 * authority into a Uri. That Uri is set as the Intent's data with the APK MIME type, read access
 * to it is granted, and the Intent starts in a new task.
 */
package com.fenlenor.util

import android.content.Intent
import androidx.activity.ComponentActivity

private class InstallApkAction(
    private val activity: ComponentActivity,
    private val filePath: String,
    private val authority: String
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW)
        PhoneAppStarter.fileToUri(activity, filePath, authority).also {
            intent.setDataAndType(it, "application/vnd.android.package-archive")
            PhoneAppStarter.grantUriPermission(activity, intent, it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
}
