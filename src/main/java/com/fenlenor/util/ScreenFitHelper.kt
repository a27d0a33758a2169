/*
 * Scales layout units to a design draft by overwriting DisplayMetrics.xdpi, so that one pt unit
 * equals one design pixel on the current screen. Callers set the design size and mode first.
 * activate then applies the value to the application resources and registers lifecycle callbacks
 * that reapply it to each activity and to the application on create, start and resume. inactivate
 * puts back the system xdpi and removes the callbacks. A design size of 0, the initial state,
 * makes the xdpi calculators return 0, which the private resetDensity treats as "do nothing";
 * calcByWidth and calcByHeight give the same ratio as a direct conversion without touching any
 * metrics.
 */
package com.fenlenor.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager

import com.fenlenor.android.helper.OSHelper

import kotlin.math.max
import kotlin.math.min

/**
 * 屏幕适配辅助类。通过按设计图尺寸重置 DisplayMetrics.xdpi 来进行屏幕适配。
 */
object ScreenFitHelper {
    /** 按宽度适配 */
    val MODE_WIDTH = 0

    /** 按高度适配 */
    val MODE_HEIGHT = 1

    /** 设计图宽度。单位像素 */
    private var designWidth = 0f

    /** 设计图高度。单位像素 */
    private var designHeight = 0f

    /** 按宽度适配(MODE_WIDTH)，还是按高度适配(MODE_HEIGHT) */
    private var mode = MODE_WIDTH

    /**
     * 设置设计图宽高。单位必须是像素。
     */
    fun setDesignSize(designWidth: Float, designHeight: Float): ScreenFitHelper {
        // Positive sizes are required because 0 doubles as "not set" in the xdpi calculators.
        require(designWidth > 0 && designHeight > 0) { "设计图宽高不能小于等于 0，当前 designWidth = $designWidth, designHeight = $designHeight" }
        this.designWidth = designWidth
        this.designHeight = designHeight
        return this
    }

    /**
     * 设置 按宽度适配(MODE_WIDTH)，还是按高度适配(MODE_HEIGHT)
     */
    fun setMode(mode: Int): ScreenFitHelper {
        // Only the two mode values pass, so the when in resetDensity always finds a matching
        // branch.
        require(mode in arrayOf(MODE_WIDTH, MODE_HEIGHT)) { "mode 必须为 [$MODE_WIDTH, $MODE_HEIGHT]，当前值为 $mode" }
        this.mode = mode
        return this
    }

    // 回调监听。在 Activity 创建、启动、恢复时重置 Activity 和 Application 的 xdpi
    private val mActivityLifecycleCallbacks: Application.ActivityLifecycleCallbacks =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                resetDensity(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                resetDensity(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                resetDensity(activity)
            }

            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}

            // Both the activity's resources and the application's are updated, as each may hold
            // its own DisplayMetrics.
            private fun resetDensity(activity: Activity) {
                ScreenFitHelper.resetDensity(activity)
                ScreenFitHelper.resetDensity(activity.application)
            }
        }

    private fun getDisplayMetricsOnMiui(resources: Resources): DisplayMetrics? {
        // Only resources whose class simple name matches one of these two get the extra lookup;
        // for others null is returned and callers skip the second update.
        if (resources.javaClass.simpleName == "MiuiResources" || resources.javaClass.simpleName == "XResources") {
            // A field value that is not a DisplayMetrics yields null here rather than an
            // exception.
            return Reflect.on(resources).field("mTmpMetrics").value as? DisplayMetrics?
        }
        return null
    }

    internal fun calcXdpi4Width(context: Context): Float {
        if (designWidth <= 0) return 0f
        val point = Point()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getSize(point) // 获取屏幕尺寸，单位像素
        // The pt unit converts as xdpi/72 pixels, so this makes 1pt = short side / designWidth px;
        // e.g. a 1080x2340 screen with designWidth 375 gives 1080/375*72 = 207.36, and 1pt = 2.88
        // px. Using min keeps the short side in either orientation.
        return min(point.x, point.y) / designWidth * 72
    }

    internal fun calcXdpi4Height(context: Context): Float {
        if (designHeight <= 0) return 0f
        val point = Point()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getSize(point) // 获取屏幕尺寸，单位像素
        // Same scheme on the long side: 2340 px and designHeight 812 give 2340/812*72 ≈ 207.49.
        return max(point.x, point.y) / designHeight * 72
    }

    private fun resetDensity(context: Context, calcXdpi: (Context) -> Float) {
        val xdpi = calcXdpi(context)
        if (xdpi <= 0) return // 未设置设计图尺寸时不做处理

        context.resources.displayMetrics.xdpi = xdpi
        // On MIUI the resources may keep a second DisplayMetrics in mTmpMetrics, which gets the
        // same value so both stay in step.
        if (OSHelper.isMIUI) { // 针对MIUI还需要再重置
            val displayMetricsOnMiui = getDisplayMetricsOnMiui(context.resources)
            displayMetricsOnMiui?.xdpi = xdpi
        }
    }

    /**
     * 按当前 mode 重置 xdpi。
     */
    fun resetDensity(context: Context) {
        when (mode) {
            MODE_WIDTH -> matchDensityWidth(context)
            MODE_HEIGHT -> matchDensityHeight(context)
        }
    }

    fun matchDensityWidth(context: Context) {
        resetDensity(context) {
            calcXdpi4Width(it)
        }
    }

    fun matchDensityHeight(context: Context) {
        resetDensity(context) {
            calcXdpi4Height(it)
        }
    }

    fun activate() {
        // The application resources are set at once; activities already running pick up the value
        // only on their next start or resume callback.
        resetDensity(ContextHolder.get())
        ContextHolder.get().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks)
    }

    fun inactivate() {
        val resources = ContextHolder.get().resources
        // The system resources' metrics are never changed by this helper, so their xdpi serves as
        // the value to restore.
        val systemXdpi = Resources.getSystem().displayMetrics.xdpi
        resources.displayMetrics.xdpi = systemXdpi
        if (OSHelper.isMIUI) {
            val displayMetricsOnMiui = getDisplayMetricsOnMiui(resources)
            displayMetricsOnMiui?.xdpi = systemXdpi
        }
        // After this, lifecycle events no longer reapply the design xdpi.
        ContextHolder.get().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks)
    }

    /**
     * 按屏幕宽高中较小的值与设计图宽度的比例换算 [value]。
     */
    fun calcByWidth(value: Float): Float {
        val point = Point()
        val wm = ContextHolder.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getSize(point) // 获取屏幕尺寸，单位像素
        // Example: value 100, short side 1080 px and designWidth 375 give 288 px.
        return value * min(point.x, point.y) / designWidth
    }

    /**
     * 按屏幕宽高中较大的值与设计图高度的比例换算 [value]。
     */
    fun calcByHeight(value: Float): Float {
        val point = Point()
        val wm = ContextHolder.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getSize(point) // 获取屏幕尺寸，单位像素
        // Example: value 100, long side 2340 px and designHeight 812 give about 288.2 px.
        return value * max(point.x, point.y) / designHeight
    }

}
