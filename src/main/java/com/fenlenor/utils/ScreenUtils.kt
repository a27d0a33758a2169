/*
 * Reports screen and window sizes, density, orientation, rotation, lock state and the screen-off
 * timeout, and locates views on screen, all as stateless functions on one object. Most reads go
 * through the context from ContextHolder, and the size functions get their window manager through
 * getWindowManager, returning -1 when there is none. On API 30 and above sizes come from window
 * metrics, and below that from the default display. The view distance helpers combine a view's
 * on-screen location with the full screen size.
 */
package com.fenlenor.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.view.Surface
import android.view.View
import android.view.WindowManager
import com.fenlenor.util.ContextHolder

object ScreenUtils {

    /**
     * Returns null when the service lookup yields nothing or something other than a WindowManager,
     * so every size function here falls back to -1.
     */
    fun getWindowManager(): WindowManager? {
        val windowManager = ContextHolder.get().getSystemService(Context.WINDOW_SERVICE)
        return if (windowManager != null && windowManager is WindowManager) {
            windowManager
        } else {
            null
        }
    }

    /**
     * Uses the largest bounds or the real display size, so system bars are included; callers must
     * treat -1 as no window manager.
     */
    fun getScreenWidth(): Int {
        return getWindowManager()?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                it.maximumWindowMetrics.bounds.width()
            } else {
                val point = Point()
                @Suppress("DEPRECATION")
                it.defaultDisplay.getRealSize(point)
                point.x
            }
        } ?: -1
    }

    fun getScreenHeight(): Int {
        return getWindowManager()?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                it.maximumWindowMetrics.bounds.height()
            } else {
                val point = Point()
                @Suppress("DEPRECATION")
                it.defaultDisplay.getRealSize(point)
                point.y
            }
        } ?: -1
    }

    /**
     * Uses the current window bounds or getSize, which can be smaller than getScreenWidth, for
     * example when bars or multi-window take space.
     */
    fun getAppScreenWidth(): Int {
        return getWindowManager()?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                it.currentWindowMetrics.bounds.width()
            } else {
                val point = Point()
                @Suppress("DEPRECATION")
                it.defaultDisplay.getSize(point)
                point.x
            }
        } ?: -1
    }

    fun getAppScreenHeight(): Int {
        return getWindowManager()?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                it.currentWindowMetrics.bounds.height()
            } else {
                val point = Point()
                @Suppress("DEPRECATION")
                it.defaultDisplay.getSize(point)
                point.y
            }
        } ?: -1
    }

    /**
     * Read from Resources.getSystem(), so these values ignore any resource configuration applied
     * to the app's own context.
     */
    fun getScreenDensity(): Float {
        return Resources.getSystem().displayMetrics.density
    }

    fun getScreenDensityDpi(): Int {
        return Resources.getSystem().displayMetrics.densityDpi
    }

    fun getScreenXDpi(): Float {
        return Resources.getSystem().displayMetrics.xdpi
    }

    fun getScreenYDpi(): Float {
        return Resources.getSystem().displayMetrics.ydpi
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun setLandscape(activity: Activity) {
        // Setting requestedOrientation locks the activity and may recreate it if it does not
        // handle the configuration change itself.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun setPortrait(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Returns a Configuration.ORIENTATION_* constant, so isLandscape and isPortrait both return
     * false for any other value.
     */
    fun getOrientation(): Int {
        return ContextHolder.get().resources.configuration.orientation
    }

    fun isLandscape(): Boolean {
        return getOrientation() == Configuration.ORIENTATION_LANDSCAPE
    }

    fun isPortrait(): Boolean {
        return getOrientation() == Configuration.ORIENTATION_PORTRAIT
    }

    fun getScreenRotation(activity: Activity): Int {
        // On API 30 and above the context's display is tried first, and the activity's default
        // display is used only when that display is null.
        val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContextHolder.get().display?.rotation ?: activity.windowManager.defaultDisplay.rotation
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.rotation
        }
        // Maps Surface constants to degrees, so ROTATION_90 gives 90, and any unknown value is
        // reported as 0.
        return when (rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    fun isScreenLock(): Boolean {
        val keyguardManager =
            ContextHolder.get().getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // False also covers a missing keyguard service, so false means unlocked or unknown.
        return keyguardManager?.isKeyguardLocked ?: false
    }

    // Returns -123 when the timeout setting cannot be read
    fun getSleepDuration(): Int {
        // Any failure, including a missing setting, is printed and swallowed instead of thrown.
        return runCatching {
            Settings.System.getInt(
                ContextHolder.get().contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT
            )
        }.onFailure {
            it.printStackTrace()
        }.getOrDefault(-123)
    }

    fun setSleepDuration(duration: Int) {
        // The value is in milliseconds, and writing it needs the WRITE_SETTINGS grant; a resulting
        // exception is not caught here.
        Settings.System.putInt(
            ContextHolder.get().contentResolver,
            Settings.System.SCREEN_OFF_TIMEOUT,
            duration
        )
    }

    fun calculateDistanceByX(view: View): Int {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Distance from the view's left edge to the screen's right edge: a width of 1080 and x of
        // 200 give 880; the result goes negative if the width is -1.
        return getScreenWidth() - location[0]
    }

    fun calculateDistanceByY(view: View): Int {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Same as calculateDistanceByX but vertical, from the view's top edge to the screen
        // bottom.
        return getScreenHeight() - location[1]
    }

    fun getViewX(view: View): Int {
        val location = IntArray(2)
        // getLocationOnScreen fills the array as x then y in screen pixels.
        view.getLocationOnScreen(location)
        return location[0]
    }

    fun getViewY(view: View): Int {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return location[1]
    }

}
