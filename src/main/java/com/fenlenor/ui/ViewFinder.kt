/*
 * Draws an animated overlay on a transparent SurfaceView kept above other views: a translucent
 * mask outside a centered rectangle, a border, four corner brackets and a horizontal line that
 * bounces up and down inside the rectangle. DrawInfo holds the paints, sizes and cached paths;
 * update() rebuilds every path from the canvas and window size, and updateCorner() rebuilds only
 * the corners. A main-thread Handler message hands each frame to a single-thread executor, which
 * locks the canvas, redraws, moves the line and queues the next frame while the state is
 * STATE_START. Nothing draws until start() is called. Destroying the surface turns START into
 * PAUSE, a new surface resumes from PAUSE, and stop() ends the animation.
 */
package com.fenlenor.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.fenlenor.log.Logger

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 取景器
 *
 */
class ViewFinder constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), SurfaceHolder.Callback {

    /**
     * 绘制数据集
     *
     */
    internal class DrawInfo {

        /**
         * 创建画笔
         *
         */
        private val createPaint: (init: Paint.() -> Unit) -> Paint = { init ->
            Paint().apply {
                // Antialiasing is set before the caller's block runs, so that block can still turn
                // it off.
                isAntiAlias = true

                // The block runs as an extension on the new Paint, so it sets fields directly.
                init()
            }
        }

        /**
         * 画布宽度
         *
         */
        var canvasWidth = 0

        /**
         * 画布高度
         *
         */
        var canvasHeight = 0

        /**
         * 遮罩画笔
         *
         */
        val mMaskPaint = createPaint {
            // ARGB black with alpha 0x60, about 38% opacity.
            color = 0x60000000
            style = Paint.Style.FILL
        }

        /**
         * 边框画笔
         *
         */
        val mBorderPaint = createPaint {
            color = 0xFFFFFFFF.toInt()
            strokeWidth = 2f
            style = Paint.Style.STROKE
        }
        /**
         * Window size and corner length start at 0, so update() places a zero-area window at the
         * canvas center until they are set.
         */
        var mScanWindowWidth = 0f
        var mScanWindowHeight = 0f
        var mCornerLength = 0f
        val mCornerPaint = createPaint {
            color = 0xFF00FF00.toInt()
            // Twice the border's default width, so the corners look thicker than the border.
            strokeWidth = 2 * 2f
            style = Paint.Style.STROKE
        }

        /**
         * 扫描线画笔
         *
         */
        val mScanLinePaint = createPaint {
            color = 0xFFFF0000.toInt()

            // 扫描线宽度
            strokeWidth = 5f
        }

        /**
         * 扫描线移动速度
         *
         */
        var mScanLineMoveSpeed = 1 * 10

        // 扫描窗口位置
        val windowRectF = RectF()

        // 遮罩路径
        val maskPath = Path()

        // 边框路径
        val borderPath = Path()

        // 扫描线相对于扫描窗口的偏移
        var scanLineOffset = 0f

        // 扫描线移动方向：1：向下；-1：向上；
        var scanLineMoveDirection = 1

        // 四角路径
        val cornerPath = Path()

        /**
         * 更新扫描窗口
         *
         */
        fun update() {
            // 更新 扫描窗口 位置
            windowRectF.left = (canvasWidth - mScanWindowWidth) / 2
            // Example: a 1080x1920 canvas with a 600x600 window gives left 240, top 660, right 840
            // and bottom 1260.
            windowRectF.top = (canvasHeight - mScanWindowHeight) / 2
            windowRectF.right = windowRectF.left + mScanWindowWidth
            windowRectF.bottom = windowRectF.top + mScanWindowHeight

            // 更新 遮罩路径
            maskPath.reset()
            // The mask is four separate rectangles: the full-width band above the window, the left
            // band from the window top down, the band below the window to the right of the left
            // band, and the band right of the window between its top and bottom. They do not
            // overlap, so the translucent fill never darkens any area twice.
            maskPath.moveTo(0f, 0f)
            maskPath.lineTo(1f * canvasWidth, 0f)
            maskPath.lineTo(1f * canvasWidth, windowRectF.top)
            maskPath.lineTo(0f, windowRectF.top)
            maskPath.lineTo(0f, 0f)

            maskPath.moveTo(0f, windowRectF.top)
            maskPath.lineTo(windowRectF.left, windowRectF.top)
            maskPath.lineTo(windowRectF.left, 1f * canvasHeight)
            maskPath.lineTo(0f, 1f * canvasHeight)
            maskPath.lineTo(0f, windowRectF.top)

            maskPath.moveTo(windowRectF.left, windowRectF.bottom)
            maskPath.lineTo(1f * canvasWidth, windowRectF.bottom)
            maskPath.lineTo(1f * canvasWidth, 1f * canvasHeight)
            maskPath.lineTo(windowRectF.left, 1f * canvasHeight)
            maskPath.lineTo(windowRectF.left, windowRectF.bottom)

            maskPath.moveTo(windowRectF.right, windowRectF.top)
            maskPath.lineTo(1f * canvasWidth, windowRectF.top)
            maskPath.lineTo(1f * canvasWidth, windowRectF.bottom)
            maskPath.lineTo(windowRectF.right, windowRectF.bottom)
            maskPath.lineTo(windowRectF.right, windowRectF.top)

            // 更新 边框路径
            borderPath.reset()
            // The border follows the window edges exactly, so half of its stroke falls inside the
            // window and half outside.
            borderPath.moveTo(windowRectF.left, windowRectF.top)
            borderPath.lineTo(windowRectF.right, windowRectF.top)
            borderPath.lineTo(windowRectF.right, windowRectF.bottom)
            borderPath.lineTo(windowRectF.left, windowRectF.bottom)
            borderPath.lineTo(windowRectF.left, windowRectF.top)

            // 更新 四角路径
            updateCorner()
        }

        /**
         * 更新四角
         *
         */
        fun updateCorner() {
            // 更新 四角路径
            cornerPath.reset()
            // With a corner stroke of 4 and a border stroke of 2 the offset is 1. The corner's
            // centerline then sits at left+1 and covers left-1..left+3, so its outer edge matches
            // the border's outer edge at left-1.
            val widthOffset = mCornerPaint.strokeWidth / 2 - mBorderPaint.strokeWidth / 2
            // left top
            cornerPath.moveTo(windowRectF.left + widthOffset, windowRectF.top + mCornerLength)
            cornerPath.lineTo(windowRectF.left + widthOffset, windowRectF.top + widthOffset)
            cornerPath.lineTo(windowRectF.left + mCornerLength, windowRectF.top + widthOffset)

            // right top
            cornerPath.moveTo(windowRectF.right - mCornerLength, windowRectF.top + widthOffset)
            cornerPath.lineTo(windowRectF.right - widthOffset, windowRectF.top + widthOffset)
            cornerPath.lineTo(windowRectF.right - widthOffset, windowRectF.top + mCornerLength)

            // right bottom
            cornerPath.moveTo(windowRectF.right - widthOffset, windowRectF.bottom - mCornerLength)
            cornerPath.lineTo(windowRectF.right - widthOffset, windowRectF.bottom - widthOffset)
            cornerPath.lineTo(windowRectF.right - mCornerLength, windowRectF.bottom - widthOffset)

            // left bottom
            cornerPath.moveTo(windowRectF.left + mCornerLength, windowRectF.bottom - widthOffset)
            cornerPath.lineTo(windowRectF.left + widthOffset, windowRectF.bottom - widthOffset)
            cornerPath.lineTo(windowRectF.left + widthOffset, windowRectF.bottom - mCornerLength)
        }
    }

    /**
     * IDLE is the initial state. start() sets START, stop() sets STOP, and surface destruction
     * moves only START to PAUSE.
     */
    companion object {

        /**
         * 闲置状态
         *
         */
        private const val STATE_IDLE = 0

        /**
         * 开始状态
         *
         */
        private const val STATE_START = 1

        /**
         * 暂停状态
         *
         */
        private const val STATE_PAUSE = 2

        /**
         * 停止状态
         *
         */
        private const val STATE_STOP = 3
    }

    /**
     * All drawing and every path rebuild queued by the setters run on this one thread, so update()
     * never runs during a frame.
     */
    private val drawThreadPool = Executors.newSingleThreadExecutor()

    /**
     * 更新UI处理器
     *
     */
    private val updateUIHandler: UpdateUIHandler = UpdateUIHandler {
        // The state is checked again here, so a message that was already queued draws nothing once
        // the view is no longer started.
        if (mState.get() == STATE_START) {
            drawThreadPool.execute {
                // lockCanvas can return null while the surface is not ready. That case is retried
                // after 500 ms.
                val canvas = holder.lockCanvas()

                if (canvas != null) {
                    try {
                        // Paths are rebuilt only when the canvas size differs from the cached
                        // size. The first frame always rebuilds, because the cache starts at 0x0.
                        if (canvas.width != drawInfo.canvasWidth || canvas.height != drawInfo.canvasHeight) {
                            drawInfo.canvasWidth = canvas.width

                            drawInfo.canvasHeight = canvas.height

                            drawInfo.update()
                        }

                        // 清空画布
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                        // 画遮罩
                        canvas.drawPath(drawInfo.maskPath, drawInfo.mMaskPaint)

                        // 画边框
                        canvas.drawPath(drawInfo.borderPath, drawInfo.mBorderPaint)

                        // 画扫描线
                        canvas.drawLine(
                            drawInfo.windowRectF.left + drawInfo.mBorderPaint.strokeWidth / 2,
                            drawInfo.windowRectF.top + drawInfo.scanLineOffset,
                            drawInfo.windowRectF.right - drawInfo.mBorderPaint.strokeWidth / 2,
                            drawInfo.windowRectF.top + drawInfo.scanLineOffset,
                            drawInfo.mScanLinePaint
                        )

                        // 计算下一次移动的距离
                        drawInfo.scanLineOffset += drawInfo.scanLineMoveDirection * drawInfo.mScanLineMoveSpeed

                        // The line is drawn at the old offset before it moves. Example: height
                        // 600, speed 10 and offset 595 moving down gives 605, which is clamped to
                        // 600 and reverses the direction, so the next step gives 590.
                        if (drawInfo.scanLineOffset > drawInfo.windowRectF.height()) {
                            // 扫描线移动到底部了，需要反向
                            drawInfo.scanLineOffset = drawInfo.windowRectF.height()
                            drawInfo.scanLineMoveDirection *= -1
                        } else if (drawInfo.scanLineOffset < 0) {
                            // 扫描线移动到顶部了，需要反向
                            drawInfo.scanLineOffset = 0f
                            drawInfo.scanLineMoveDirection *= -1
                        }

                        // 画四角
                        canvas.drawPath(drawInfo.cornerPath, drawInfo.mCornerPaint)

                        // The next frame, 20 ms later (about 50 per second), is queued only while
                        // the line has a width and is not exactly Color.TRANSPARENT. Otherwise the
                        // animation waits until a scan-line setter or surfaceChanged calls
                        // updateUI.
                        if (drawInfo.mScanLinePaint.strokeWidth > 0 && drawInfo.mScanLinePaint.color != Color.TRANSPARENT) {
                            updateUI(1000L / 50L)
                        }
                    } catch (e: Exception) {
                        // If an exception is thrown before the scheduling check, the caught
                        // exception is logged and no further frame is queued from this one.
                        Logger.printThrowable(e)
                    } finally {
                        // Each successful lockCanvas must be paired with this post, even when
                        // drawing failed.
                        holder.unlockCanvasAndPost(canvas)
                    }
                } else {
                    // 画布不可用，稍后重试
                    updateUI(1000L / 2L)
                }
            }
        }
    }

    /**
     * 绘制数据集
     *
     */
    private val drawInfo = DrawInfo()

    /**
     * 取景器状态
     *
     */
    private val mState = AtomicInteger(STATE_IDLE)

    /**
     * 更新UI
     *
     * @see updateUIHandler
     */
    private val updateUI: (delayed: Long) -> Unit = { delayed ->
        updateUIHandler.removeMessages(0)

        if (mState.get() == STATE_START) {
            // Pending messages are removed first, so at most one frame is ever queued. Posting
            // from the draw thread is allowed because Handler posts to its own Looper.
            if (delayed <= 0L) {
                updateUIHandler.sendEmptyMessage(0)
            } else {
                updateUIHandler.sendEmptyMessageDelayed(0, delayed)
            }
        }
    }

    /**
     * Color changes need no path rebuild and show up on the next frame.
     */
    var maskColor: Int
        get() = drawInfo.mMaskPaint.color
        set(value) {
            drawInfo.mMaskPaint.color = value
        }

    var borderColor: Int
        get() = drawInfo.mBorderPaint.color
        set(value) {
            drawInfo.mBorderPaint.color = value
        }

    /**
     * The border path is a centerline, so only the corner offset depends on this width.
     */
    var borderWidth: Float
        get() = drawInfo.mBorderPaint.strokeWidth
        set(value) {
            drawInfo.mBorderPaint.strokeWidth = value

            // Corners are rebuilt on the draw thread, queued after any frame already running.
            drawThreadPool.execute { drawInfo.updateCorner() }
        }

    /**
     * These setters do not queue a frame, so the new window appears on the next scheduled frame.
     */
    var scanWindowWidth: Float
        get() = drawInfo.mScanWindowWidth
        set(value) {
            drawInfo.mScanWindowWidth = value

            // Before the first frame the canvas size is still 0, and that frame's size check
            // rebuilds the paths again.
            drawThreadPool.execute { drawInfo.update() }
        }

    var scanWindowHeight: Float
        get() = drawInfo.mScanWindowHeight
        set(value) {
            drawInfo.mScanWindowHeight = value

            drawThreadPool.execute { drawInfo.update() }
        }

    /**
     * Each assignment queues its own full update().
     */
    fun setScanWindowSize(width: Float, height: Float) {
        scanWindowWidth = width

        scanWindowHeight = height
    }

    var cornerColor: Int
        get() = drawInfo.mCornerPaint.color
        set(value) {
            drawInfo.mCornerPaint.color = value
        }

    var cornerWidth: Float
        get() = drawInfo.mCornerPaint.strokeWidth
        set(value) {
            drawInfo.mCornerPaint.strokeWidth = value

            drawThreadPool.execute { drawInfo.updateCorner() }
        }

    /**
     * Only the corner path depends on this length.
     */
    var cornerLength: Float
        get() = drawInfo.mCornerLength
        set(value) {
            drawInfo.mCornerLength = value

            drawThreadPool.execute { drawInfo.updateCorner() }
        }

    /**
     * The 500 ms updateUI restarts an animation that had stopped while the line was invisible, but
     * only if the view is started.
     */
    var scanLineColor: Int
        get() = drawInfo.mScanLinePaint.color
        set(value) {
            drawInfo.mScanLinePaint.color = value

            updateUI(500L)
        }

    /**
     * 扫描线宽度
     *
     */
    var scanLineWidth: Float
        get() = drawInfo.mScanLinePaint.strokeWidth
        set(value) {
            drawInfo.mScanLinePaint.strokeWidth = value

            updateUI(500L)
        }

    /**
     * 扫描线移动速度
     *
     */
    var scanLineMoveSpeed: Int
        get() = drawInfo.mScanLineMoveSpeed
        set(value) {
            // A zero or negative speed falls back to 10 pixels per frame.
            drawInfo.mScanLineMoveSpeed = if (value <= 0) {
                1 * 10
            } else {
                value
            }

            updateUI(500L)
        }

    /**
     * 设置扫描线移动时间（毫秒）
     *
     * @param time 扫描线移动时间（毫秒）
     */
    fun setScanLineMoveTime(time: Long) {
        // This is pixels per 20 ms frame, so one sweep takes time milliseconds. Example: height
        // 600 and time 2000 give 600*20/2000 = 6 px, so 100 frames, about 2 s. The result uses the
        // height at call time, so set the window size first. No minimum is applied here, so a
        // result below 1 truncates to 0.
        drawInfo.mScanLineMoveSpeed = (drawInfo.mScanWindowHeight * (1 * 10 * 2 * 1f) / time).toInt()

        updateUI(500L)
    }

    /**
     * The translucent format and top z-order let the overlay show over other views and surfaces,
     * with cleared pixels see-through.
     */
    init {
        // 添加 surface 状态监听回调
        holder.addCallback(this)

        // 设置透明格式
        holder.setFormat(PixelFormat.TRANSLUCENT)

        // 提升至最上层
        setZOrderOnTop(true)
    }

    /**
     * 开始取景
     *
     */
    fun start() {
        // Calling this again while started only replaces the pending message with an immediate
        // one.
        mState.set(STATE_START)

        updateUI(0L)
    }

    /**
     * 停止取景
     *
     */
    fun stop() {
        // A frame message posted between these two steps draws nothing, because the handler
        // callback sees STOP.
        updateUIHandler.removeMessages(0)

        mState.set(STATE_STOP)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Only PAUSE resumes. IDLE and STOP stay idle until start() is called.
        if (mState.get() == STATE_PAUSE) {
            start()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // The size change itself is picked up by the canvas-size check, and the frame is sent only
        // while started.
        updateUI(500L)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // compareAndSet keeps a stopped or idle view from being marked PAUSE and then resumed.
        mState.compareAndSet(STATE_START, STATE_PAUSE)

        updateUIHandler.removeMessages(0)
    }

    /**
     * 更新UI处理器
     *
     */
    private class UpdateUIHandler(private val updateUI: () -> Unit) : Handler() {

        /**
         * The message contents are ignored, since every message uses what 0. The no-argument
         * Handler() is tied to the Looper of the thread that built the view.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            updateUI()
        }
    }
}
