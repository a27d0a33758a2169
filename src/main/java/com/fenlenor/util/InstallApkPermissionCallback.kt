/*
 * Acts on the answer to whether this app may install packages. If installs are allowed, the
 * install body runs at once. If not, the system screen for allowing unknown app sources opens for
 * this package. InstallApkPermissionResultCallback receives the result of that screen and checks
 * again before installing.
 */
package com.fenlenor.util

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import com.fenlenor.android.Callback
import com.fenlenor.android.startActivityResult

class InstallApkPermissionCallback(private val installBody: () -> Unit, private val activity: ComponentActivity) : Callback<Boolean> {
    override fun invoke(granted: Boolean) {
        if (granted) {
            installBody()
        } else {// Let the user allow installs from this app, then check again
            activity.startActivityResult(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
            ), InstallApkPermissionResultCallback(activity, installBody))
        }

    }
}
