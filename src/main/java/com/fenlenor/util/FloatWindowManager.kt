/*
 * Shows one draggable view as a system overlay window and snaps it to the left or right screen
 * edge when released. One LayoutParams object and the showing flag live for the whole process, so
 * only one view can be shown at a time. showFloatView sets the size, touch handling and start
 * position before adding the view, and hideFloatView clears the listener and removes it.
 * checkOverlay tests the overlay permission and opens its settings screen when the permission is
 * missing.
 */
package com.fenlenor.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * 悬浮窗口管理类
 */
object FloatWindowManager {

    /**
     * 窗口管理器
     */
    private val WINDOW_MANAGER: WindowManager = ContextHolder.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * 悬浮窗口参数
     */
    private val FLOAT_VIEW_PARAMS: WindowManager.LayoutParams = newLayoutParams()

    /** 悬浮窗是否正在显示 */
    private var mFloatViewShowing = false

    /**
     * 初始化悬浮窗参数
     */
    private fun newLayoutParams(): WindowManager.LayoutParams {
        // Built once and reused by every show call, which overwrites width, height, x and y each
        // time, so an earlier drag's position does not carry over.
        return WindowManager.LayoutParams().apply {
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不能获取按键、焦点，不影响背后的事件响应
            alpha = 0.8f
            // Android O and later need the application overlay type for windows drawn over other
            // apps, while older versions use the phone type.
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            gravity = Gravity.START or Gravity.TOP
            format = PixelFormat.TRANSLUCENT
        }
    }

    /**
     * 显示悬浮界面
     */
    fun showFloatView(btnView: View, w: Int, h: Int, x: Int = 0, y: Int = 0) {
        // A second call while a view is shown does nothing, even with a different view, because
        // the params and the flag are shared.
        if (mFloatViewShowing) return
        var mDownX = 0f
        var mDownY = 0f
        var mIsMove = false
        var startX = 0
        var startY = 0
        // This is the shared params object, not a copy, and the explicit size replaces
        // WRAP_CONTENT.
        val mFloatViewParams = FLOAT_VIEW_PARAMS.apply {
            width = w
            height = h
        }
        val screenWidth = PhoneUtil.screenWidth()
        // 中线，等于1/2屏幕宽度
        val halfWidth = PhoneUtil.screenWidth() / 2f
        // Left-edge x that puts the window flush with the right side: a screen width of 1080 and a
        // window width of 200 give 880.
        val rightSide = screenWidth - mFloatViewParams.width

        // The listener returns mIsMove, so a release after a drag is consumed and not seen as a
        // click, while a tap still reaches the view's own handling.
        btnView.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    mIsMove = false
                    mDownX = motionEvent.rawX
                    mDownY = motionEvent.rawY
                    startX = motionEvent.rawX.toInt()
                    startY = motionEvent.rawY.toInt()
                }
                MotionEvent.ACTION_MOVE -> {
                    // 更新悬浮窗口位置
                    mFloatViewParams.x += (motionEvent.rawX - mDownX).toInt()
                    // Each move adds only the offset since the previous event, then the reference
                    // point is reset so offsets do not add up twice.
                    mFloatViewParams.y += (motionEvent.rawY - mDownY).toInt()
                    mDownX = motionEvent.rawX
                    mDownY = motionEvent.rawY
                    WINDOW_MANAGER.updateViewLayout(btnView, mFloatViewParams)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A change of at least one pixel in screen position since the down
                    // event counts as a drag.
                    val moveX = motionEvent.rawX.toInt()
                    val moveY = motionEvent.rawY.toInt()
                    // 设置小于一定的偏移量时为点击事件
                    if (Math.abs(startX - moveX) >= 1 || Math.abs(startY - moveY) >= 1) {
                        mIsMove = true
                    }

                    // 将悬浮窗定位在屏幕左右其中的一侧
                    if (mFloatViewParams.x <= halfWidth) {
                        // The window's left edge is compared with the screen middle: with a screen
                        // width of 1080 and a window width of 200, x 540 snaps to 0 and x 541
                        // snaps to 880.
                        mFloatViewParams.x = 0
                    } else {
                        mFloatViewParams.x = rightSide
                    }
                    WINDOW_MANAGER.updateViewLayout(btnView, mFloatViewParams)
                }
            }
            mIsMove
        }
        // The start position is applied just before the view is added.
        mFloatViewParams.x = x
        mFloatViewParams.y = y
        WINDOW_MANAGER.addView(btnView, mFloatViewParams)
        mFloatViewShowing = true
    }

    /**
     * 隐藏悬浮界面
     */
    fun hideFloatView(btnView: View) {
        // Ignored when nothing is shown, and the view passed must be the same one that was shown
        // because it is removed directly.
        if (!mFloatViewShowing) return
        btnView.setOnTouchListener(null)
        WINDOW_MANAGER.removeView(btnView)
        mFloatViewShowing = false
    }

    /**
     * 是否正在显示悬浮界面
     */
    fun isShowing() = mFloatViewShowing

    /**
     * 检查悬浮窗口权限
     */
    fun checkOverlay(activity: Activity): Boolean {
        if (!Settings.canDrawOverlays(activity)) {
            Utils.showMsg("请开启悬浮窗权限")
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}"))
            activity.startActivity(intent)
        } else {
            return true
        }
        // Reached after the permission screen opens, and its outcome is not awaited, so callers
        // must check again later.
        return false
    }
}
