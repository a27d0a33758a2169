package com.fenlenor.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Process

/**
 * 应用信息：调试模式、版本号（取自本应用的包信息）与退出应用
 */
object AppUtil {

    @JvmField
    val debugMode: Boolean = ContextHolder.get().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    @Suppress("DEPRECATION")
    @JvmField
    val versionCode: Int = packageInfo().versionCode

    fun getVersionCode(): Int = versionCode

    fun getVersionName(): String = packageInfo().versionName ?: ""

    private fun packageInfo() = ContextHolder.get().run { packageManager.getPackageInfo(packageName, 0) }

    /**
     * Finishes every task of the app, then ends its process.
     */
    fun exitApp() {
        (ContextHolder.get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .appTasks.forEach { it.finishAndRemoveTask() }
        Process.killProcess(Process.myPid())
    }
}
