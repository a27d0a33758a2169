/*
 * Runs when the unknown-sources settings screen returns. It ignores the returned result. The
 * install body runs only if the package manager now allows package installs, and nothing happens
 * otherwise.
 */
package com.fenlenor.util

import android.content.Intent
import androidx.activity.ComponentActivity
import com.fenlenor.android.Callback
import com.fenlenor.android.StartActivityResult

class InstallApkPermissionResultCallback(
    private val activity: ComponentActivity,
    private val installBody: () -> Unit
) : Callback<StartActivityResult<Intent>> {
    override fun invoke(result: StartActivityResult<Intent>) {
        if (activity.packageManager.canRequestPackageInstalls()) {
            installBody()
        }
    }
}
