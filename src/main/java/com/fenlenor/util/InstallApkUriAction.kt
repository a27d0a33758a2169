/*
 * Opens the package installer for an APK given as a Uri. On Android N and later, a file-scheme Uri
 * is rebuilt through PhoneAppStarter from its real path and the authority. Content Uris, and file
 * Uris on older versions, pass through unchanged. Read access to the chosen Uri is granted before
 * the Intent starts in a new task.
 */
package com.fenlenor.util

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import com.fenlenor.extensions.realPath

private class InstallApkUriAction(private val uri: Uri, private val activity: ComponentActivity, private val authority: String) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW)
        // Plain file uris must be shared through a content uri from Android N on
        if (uri.scheme == ContentResolver.SCHEME_FILE && PhoneUtil.phoneSDK >= Build.VERSION_CODES.N) {
            // For example, a file Uri on Android N or later becomes a Uri built from the file's
            // real path and the authority.
            PhoneAppStarter.fileToUri(activity, uri.realPath, authority)
        } else {
            uri
        }.also {
            intent.setDataAndType(it, "application/vnd.android.package-archive")
            PhoneAppStarter.grantUriPermission(activity, intent, it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
}
