/*
 * Checks whether this app may install packages, and sends the user to the system settings screen
 * where that permission is granted. Both suspend entry points build the same settings intent
 * through the private factory, wait for the router to return, and then re-read the permission. The
 * result from that screen is not used. On API 26 and later the check and the screen are per
 * package; older versions use a global secure setting and the general security screen.
 */
package com.fenlenor.util

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fenlenor.router.Nav
import com.fenlenor.router.Router

object APKInstall {

    fun hasInstallPermission(): Boolean {
        // Before API 26, the missing setting defaults to 0, and any non-zero value counts as
        // granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextHolder
            .get().packageManager.canRequestPackageInstalls()
        else Settings.Secure.getInt(
            ContextHolder.get().contentResolver,
            Settings.Secure.INSTALL_NON_MARKET_APPS,
            0
        ) != 0
    }

    private fun createInstallPermissionSettingActivityRouter(packageName: String): Nav {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
        } else {
            // This screen has no per-app entry, so packageName is unused below API 26.
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        return Router.on(intent)
    }

    /**
     * 跳转到安装权限设置界面，返回后检查是否已赋予安装权限
     *
     * @param activity    启动设置界面的Activity
     * @param packageName 要跳转到设置的包名
     * @return 是否赋予安装权限
     */
    suspend fun coStartInstallPermissionSettingActivity(activity: FragmentActivity,packageName:String) : Boolean {
        val router = createInstallPermissionSettingActivityRouter(packageName)
        router.coStartForResult(activity)
        // The check covers this app rather than packageName, so another package's grant is not
        // reflected here.
        return hasInstallPermission()
    }

    /**
     * 跳转到本应用的安装权限设置界面，返回后检查是否已赋予安装权限
     */
    suspend fun requestInstallPermission(activity: FragmentActivity): Boolean =
        coStartInstallPermissionSettingActivity(activity, activity.packageName)

    /**
     * 跳转到安装权限设置界面，返回后检查是否已赋予安装权限
     *
     * @param fragment    启动设置界面的Fragment
     * @param packageName 要跳转到设置的包名
     * @return 是否赋予安装权限
     */
    suspend fun coStartInstallPermissionSettingActivity(fragment: Fragment,packageName:String): Boolean {
        val router = createInstallPermissionSettingActivityRouter(packageName)
        router.coStartForResult(fragment)
        return hasInstallPermission()
    }
}
