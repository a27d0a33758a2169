package com.fenlenor.util

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Rect
import android.os.Build
import com.fenlenor.utils.ScreenUtils

/**
 * 手机信息：系统版本、屏幕尺寸、应用 UID、状态栏高度
 */
object PhoneUtil {

    @JvmField
    val phoneSDK: Int = Build.VERSION.SDK_INT

    fun getPhoneSDK(): Int = phoneSDK

    fun screenWidth(): Int = ScreenUtils.getScreenWidth()

    fun screenHeight(): Int = ScreenUtils.getScreenHeight()

    fun getUID(packageName: String): Int = ContextHolder.get().packageManager.getApplicationInfo(packageName, 0).uid

    /**
     * The top of the window's visible frame, or the framework's status_bar_height before the first layout.
     */
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    fun getStatusBarHeight(activity: Activity): Int {
        val frame = Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }
        if (frame.top > 0) return frame.top
        val res = activity.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }
}
