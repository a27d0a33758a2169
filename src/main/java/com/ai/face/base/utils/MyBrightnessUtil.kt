package com.ai.face.base.utils

import android.app.Activity
import android.content.Context
import android.view.WindowManager

/**
 * 屏幕亮度：调暗当前 Activity 的窗口，或恢复为系统亮度
 */
object MyBrightnessUtil {
    @JvmStatic
    fun setDarkBrightness(context: Context, dark: Boolean) {
        val window = (context as? Activity)?.window ?: return
        val params = window.attributes
        params.screenBrightness =
            if (dark) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = params
    }
}
