/*
 * Builds a chain of bitmap edits (scaling, rotation, rounded corners, circle mask, crop, color
 * replacement, border) and applies them in call order when process() runs. Each builder call
 * appends a Process step to processList. Back-to-back scale and rotate calls are folded into one
 * MatrixProcess, and back-to-back corner calls into one RoundProcess. Circle, crop, color and
 * border calls always add a new step. process() feeds each step's output into the next step,
 * recycles the intermediate bitmaps but never the bitmap given to on(), and the drawing steps
 * borrow Paint objects from one shared pool.
 */
package com.fenlenor.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import com.fenlenor.util.Pools

class BitmapProcess private constructor(private val srcBitmap: Bitmap){

    companion object {
        /**
         * This is the only way to create an instance, because the constructor is private. Every
         * builder call mutates this instance and returns it, so calling process() again on the
         * same chain re-runs all the earlier steps.
         */
        fun on(srcBitmap: Bitmap):BitmapProcess{
            return BitmapProcess(srcBitmap)
        }

        /**
         * The pool is given a capacity of 3, a factory, and a lambda that resets a Paint and turns
         * anti-aliasing back on. CircleProcess and RoundProcess set an xfermode on the Paint they
         * borrow, and reset() clears it.
         */
        private val paintPool = Pools.SynchronizedPool(3,{
            Paint()
        },{
            it.reset()
            it.isAntiAlias = true
        })
    }

    /**
     * Holds the steps in the order the builder methods were called; process() walks this list
     * front to back.
     */
    private val processList = ArrayList<Process>()

    /**
     * Reuses the last step only when it is already a MatrixProcess. setScale(0.5f).setRotate(90f)
     * therefore yields one step and one resample, while setScale, setRoundRadii, setScale yields
     * three steps and two resamples.
     */
    private fun getMatrixProcess(): MatrixProcess {
        val process = processList.lastOrNull()
        if (process is MatrixProcess){
            return process
        }

        val matrixProcess = MatrixProcess()
        processList.add(matrixProcess)

        return matrixProcess
    }

    /**
     * 按比例进行缩放。
     * @param scale 目标宽高 = 原始宽高 * scale
     */
    fun setScale(scale: Float): BitmapProcess {
        getMatrixProcess().setScale(scale)
        return this
    }

    /**
     * 按宽度进行缩放
     * @param width 目标宽度
     */
    fun setWidth(width: Int): BitmapProcess {
        getMatrixProcess().setTargetWidth(width)
        return this
    }

    /**
     * 按高度进行缩放
     * @param height 目标高度
     */
    fun setHeight(height: Int): BitmapProcess {
        getMatrixProcess().setTargetHeight(height)
        return this
    }

    /**
     * 按指定宽高来调整大小
     * @param width 目标宽度
     * @param height 目标高度
     * @param scaleMode 调整大小模式
     * [com.fenlenor.image.ScaleMode.NOT_LESS_THEN]
     * [com.fenlenor.image.ScaleMode.NOT_MORE_THEN]
     * [com.fenlenor.image.ScaleMode.STRETCH]
     * [com.fenlenor.image.ScaleMode.HEIGHT]
     * [com.fenlenor.image.ScaleMode.WIDTH]
     */
    fun setSize(width: Int, height: Int, scaleMode: ScaleMode): BitmapProcess {
        getMatrixProcess().setTargetSize(width, height, scaleMode)
        return this
    }

    /**
     * 使用当前的宽和高的中心进行旋转
     *
     * @param degrees 以角度制进行顺时针旋转
     */
    fun setRotate(degrees: Float): BitmapProcess {
        getMatrixProcess().setRotate(degrees)
        return this
    }

    /**
     * 进行旋转
     *
     * @param degrees 以角度制进行顺时针旋转
     * @param px 旋转中心点的X坐标
     * @param py 旋转中心点的Y坐标
     */
    fun setRotate(degrees: Float, px: Float, py: Float): BitmapProcess {
        getMatrixProcess().setRotate(degrees, px, py)
        return this
    }

    /**
     * 使用当前的宽和高的中心进行旋转
     *
     * @param radians 以弧度制进行顺时针旋转
     */
    fun setRotateRadians(radians: Float): BitmapProcess {
        return setRotate(Math.toDegrees(radians.toDouble()).toFloat())
    }

    /**
     * 进行旋转
     *
     * @param radians 以弧度制进行顺时针旋转
     * @param px 旋转中心点的X坐标
     * @param py 旋转中心点的Y坐标
     */
    fun setRotateRadians(radians: Float, px: Float, py: Float): BitmapProcess {
        return setRotate(Math.toDegrees(radians.toDouble()).toFloat(), px, py)
    }


    /**
     * Uses the same folding rule as getMatrixProcess. Corner setters called back to back edit one
     * radii array, but a corner call after any other kind of step starts a new RoundProcess with
     * every corner at 0.
     */
    private fun getRoundProcess(): RoundProcess {
        val process = processList.lastOrNull()
        if (process is RoundProcess){
            return process
        }

        val roundProcess = RoundProcess()
        processList.add(roundProcess)

        return roundProcess
    }

    /**
     * 设置圆角
     *
     * @param radii 圆角的弧度
     */
    fun setRoundRadii(radii: Float): BitmapProcess {
        getRoundProcess().setRadii(radii)
        return this
    }

    /**
     * 设置左上的圆角
     *
     * @param radii 圆角的弧度
     */
    fun setRoundLeftTopRadii(radii: Float): BitmapProcess {
        getRoundProcess().setLeftTopRadii(radii)
        return this
    }

    /**
     * 设置左上的圆角
     *
     * @param rx 长轴
     * @param ry 短轴
     */
    fun setRoundLeftTopRadii(rx: Float, ry: Float): BitmapProcess {
        getRoundProcess().setLeftTopRadii(rx, ry)
        return this
    }

    /**
     * 设置右上的圆角
     *
     * @param radii 圆角的弧度
     */
    fun setRoundRightTopRadii(radii: Float): BitmapProcess {
        getRoundProcess().setRightTopRadii(radii)
        return this
    }

    /**
     * 设置右上的圆角
     *
     * @param rx 长轴
     * @param ry 短轴
     */
    fun setRoundRightTopRadii(rx: Float, ry: Float): BitmapProcess {
        getRoundProcess().setRightTopRadii(rx, ry)
        return this
    }

    /**
     * 设置右下的圆角
     *
     * @param radii 圆角的弧度
     */
    fun setRoundRightBottomRadii(radii: Float): BitmapProcess {
        getRoundProcess().setRightBottomRadii(radii)
        return this
    }

    /**
     * 设置右下的圆角
     *
     * @param rx 长轴
     * @param ry 短轴
     */
    fun setRoundRightBottomRadii(rx: Float, ry: Float): BitmapProcess {
        getRoundProcess().setRightBottomRadii(rx, ry)
        return this
    }

    /**
     * 设置左下的圆角
     *
     * @param radii 圆角的弧度
     */
    fun setRoundLeftBottomRadii(radii: Float): BitmapProcess {
        getRoundProcess().setLeftBottomRadii(radii)
        return this
    }

    /**
     * 设置左下的圆角
     *
     * @param rx 长轴
     * @param ry 短轴
     */
    fun setRoundLeftBottomRadii(rx: Float, ry: Float): BitmapProcess {
        getRoundProcess().setLeftBottomRadii(rx, ry)
        return this
    }


    /**
     * 裁剪成圆
     *
     * @param cx 圆心的X坐标
     * @param cy 圆心的Y坐标
     * @param radius 圆的半径
     */
    fun setCircle(cx: Float, cy: Float, radius: Float): BitmapProcess {
        processList.add(CircleProcess(cx, cy, radius))
        return this
    }


    /**
     * 裁剪成圆
     *
     * @param radius 圆的半径
     */
    fun setCircle(radius: Float): BitmapProcess {
        // The centre comes from the bitmap passed to on(), not from the size left by earlier steps
        // such as a crop or scale.
        processList.add(CircleProcess(srcBitmap.width / 2f, srcBitmap.height / 2f, radius))
        return this
    }

    /**
     * 裁剪成圆
     */
    fun setCircle(): BitmapProcess {
        // For a 100x60 source this gives centre (50, 30) and radius 30, the largest circle that
        // fits the shorter side.
        processList.add(CircleProcess(srcBitmap.width / 2f, srcBitmap.height / 2f, Math.min(srcBitmap.width, srcBitmap.height) / 2f))
        return this
    }

    /**
     * 裁剪原始位图的一部分
     *
     * @param rect 用于裁剪位图的矩形。
     */
    fun crop(rect: Rect): BitmapProcess {
        processList.add(CropProcess(rect))
        return this
    }

    /**
     * 裁剪原始位图的一部分
     *
     * @param left 从左侧的X坐标开始。
     * @param top 从顶部的Y坐标开始。
     * @param width 要裁剪的宽度。
     * @param height 要裁剪的高度。
     */
    fun crop(left: Int, top: Int, width: Int, height: Int): BitmapProcess {
        // Converts width and height into right and bottom edges. A width or height of 0 or less
        // gives an empty Rect, which CropProcess reads as "no explicit rect" and then keeps the
        // full bitmap.
        processList.add(CropProcess(Rect(left, top, width + left, height + top)))
        return this
    }

    /**
     * 裁剪指定大小的位图的一部分
     *
     * @param width 要裁剪的宽度。
     * @param height 要裁剪的高度。
     * @param mode 裁剪的对齐方式。
     * [com.fenlenor.image.CropMode.CENTER]
     * [com.fenlenor.image.CropMode.CENTER_HORIZONTAL]
     * [com.fenlenor.image.CropMode.CENTER_VERTICAL]
     * [com.fenlenor.image.CropMode.LEFT]
     * [com.fenlenor.image.CropMode.TOP]
     * [com.fenlenor.image.CropMode.RIGHT]
     * [com.fenlenor.image.CropMode.BOTTOM]
     */
    fun crop(width: Float, height: Float, mode: CropMode): BitmapProcess {
        processList.add(CropProcess(width = width, height = height, mode = mode))
        return this
    }

    /**
     * 裁剪指定大小的位图的一部分（中心对齐）
     *
     * @param width 要裁剪的宽度。
     * @param height 要裁剪的高度。
     */
    fun cropCenter(width: Float, height: Float): BitmapProcess {
        return crop(width, height, CropMode.CENTER)
    }

    /**
     * 替换颜色
     *
     * @param oldColor 被替换的颜色
     * @param newColor 新的颜色
     */
    fun replaceColor(oldColor: Int, newColor: Int): BitmapProcess {
        processList.add(ReplaceColorProcess(oldColor, newColor))
        return this
    }

    /**
     * 替换所有非透明的颜色
     *
     * @param newColor 替换成的新颜色
     */
    fun replaceColor(newColor: Int): BitmapProcess {
        // Passes Int.MAX_VALUE as a marker, which ReplaceColorProcess reads as "every pixel whose
        // int value is not 0".
        return replaceColor(Int.MAX_VALUE, newColor)
    }

    /**
     * 给图片加上一个边框（形状根据原始图片的Alpha通道来确定）
     *
     * @param color 边框的颜色
     * @param width 边框的宽度
     */
    fun setBorder(color: Int, width: Float): BitmapProcess {
        processList.add(BorderProcess(color, width))
        return this
    }

    /**
     * 开始处理
     */
    fun process(): Bitmap {
        // Starts from the source, and each step receives the previous step's output.
        var bitmap = srcBitmap
        processList.forEach {
            val newBitmap = it.process(bitmap)
            // Recycles the previous bitmap only when the step produced a new bitmap and the
            // previous one was an intermediate. Steps that return their input unchanged, and the
            // caller's source, stay alive.
            if (bitmap != newBitmap && bitmap != srcBitmap){
                bitmap.recycle()
            }
            bitmap = newBitmap
        }
        // The result can be srcBitmap itself, for example when no steps were added or when a crop
        // covers the whole bitmap.
        return bitmap
    }




    /**
     * Defines the step contract: take the current bitmap and return either it or a new bitmap.
     * Recycling the input is left to process().
     */
    private interface Process{
        fun process(srcBitmap:Bitmap): Bitmap
    }



    /**
     * Tints the source's opaque shape with color, then draws a shrunken copy of the source centred
     * on top. Only the tinted rim stays visible, so the border follows the source's alpha.
     */
    private class BorderProcess(val color:Int,val width:Float) : Process {
        override fun process(srcBitmap: Bitmap): Bitmap {
            val bitmap = Bitmap.createBitmap(srcBitmap.width, srcBitmap.height, srcBitmap.config ?: Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // SRC_IN keeps the alpha of the copy just drawn and replaces its RGB with color,
            // leaving a solid silhouette.
            paintPool.use {paint->
                canvas.drawBitmap(srcBitmap, 0f, 0f, paint)
                canvas.drawColor(color, PorterDuff.Mode.SRC_IN)

                // The copy is scaled with NOT_MORE_THEN so it fits inside the source minus width
                // on every side. A 100x80 source with width 5 targets 90x70, which gives scale
                // min(0.9, 0.875) = 0.875 and about 88x70, placed at (6, 5).
                val maskBitmap = on(srcBitmap).setSize(srcBitmap.width - width.toInt()*2,srcBitmap.height - width.toInt()*2,ScaleMode.NOT_MORE_THEN).process()
                canvas.drawBitmap(maskBitmap, (srcBitmap.width - maskBitmap.width)/2f, (srcBitmap.height - maskBitmap.height)/2f, paint)

                // Bitmap.createBitmap may return the source itself when nothing changes, and that
                // bitmap must not be recycled here.
                if (maskBitmap != srcBitmap) {
                    maskBitmap.recycle()
                }
            }
            return bitmap
        }
    }

    /**
     * Cuts a square of side 2*radius around (cx, cy) and masks it to a circle. A default Paint is
     * drawn first, then the bitmap with SRC_IN, so only pixels inside the circle keep their
     * colors.
     */
    private class CircleProcess(private val cx:Float,private val cy:Float,private val radius:Float):Process {
        override fun process(srcBitmap: Bitmap): Bitmap {
            // Truncates toward zero, so a radius of 30.7 gives a 61-pixel square.
            val diameter = (radius * 2).toInt()
            val bitmap = Bitmap.createBitmap(diameter,diameter,srcBitmap.config ?: Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            paintPool.use { paint ->
                canvas.drawCircle(radius,radius,radius,paint)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

                val srcRect = Rect()
                // The window is pushed right or down rather than shortened at the left and top
                // edges. For cx = 10 and radius = 30, left becomes 0 and right becomes 60, so the
                // circle is no longer centred on cx.
                srcRect.left = Math.max(cx-radius,0f).toInt()
                srcRect.top = Math.max(cy-radius,0f).toInt()
                // At the right and bottom edges the window is clamped instead. A window shorter
                // than diameter is then stretched by drawBitmap to fill dstRectF.
                srcRect.right = Math.min(srcBitmap.width,srcRect.left+diameter)
                srcRect.bottom = Math.min(srcBitmap.height,srcRect.top+diameter)

                val dstRectF = RectF(0f,0f,diameter.toFloat(),diameter.toFloat())

                canvas.drawBitmap(srcBitmap,srcRect,dstRectF,paint)
            }
            return bitmap
        }
    }

    /**
     * Works either from an explicit rect, or, when rect is empty, from width, height and mode. A
     * width or height of 0 or less means the full dimension. The rect is then moved and trimmed so
     * that it lies inside the bitmap.
     */
    private class CropProcess(private val rect:Rect = Rect(),private val width:Float = -1f,private val height:Float = -1f,private val mode: CropMode = CropMode.CENTER):Process{
        override fun process(srcBitmap: Bitmap): Bitmap {
            val cropRect:Rect
            if (rect.isEmpty){
                val realWidth = if (width > 0) Math.min(width, srcBitmap.width.toFloat()) else srcBitmap.width.toFloat()
                val realHeight = if (height > 0) Math.min(height, srcBitmap.height.toFloat()) else srcBitmap.height.toFloat()
                cropRect = Rect()
                // Tests mode against the flags in the order LEFT, CENTER_HORIZONTAL, RIGHT, and
                // the first match wins; no match centres. For a 200x100 source and
                // cropCenter(100f, 100f), left = (200 - 100) / 2 = 50 and top = 0, giving (50, 0,
                // 150, 100).
                cropRect.left = when{(mode and CropMode.LEFT) == CropMode.LEFT -> {0}(mode and CropMode.CENTER_HORIZONTAL) == CropMode.CENTER_HORIZONTAL -> {((srcBitmap.width - realWidth)/2).toInt()}(mode and CropMode.RIGHT) == CropMode.RIGHT -> {srcBitmap.width - realWidth.toInt()}else ->{((srcBitmap.width - realWidth)/2).toInt()}}
                // Uses the same order vertically, TOP before CENTER_VERTICAL before BOTTOM, with
                // centring as the fallback.
                cropRect.top = when{(mode and CropMode.TOP) == CropMode.TOP -> {0}(mode and CropMode.CENTER_VERTICAL) == CropMode.CENTER_VERTICAL -> {((srcBitmap.height - realHeight)/2).toInt()}(mode and CropMode.BOTTOM) == CropMode.BOTTOM -> {srcBitmap.height - realHeight.toInt()}else ->{((srcBitmap.height - realHeight)/2).toInt()}}
                cropRect.right = cropRect.left + realWidth.toInt()
                cropRect.bottom = cropRect.top + realHeight.toInt()
            }else{
                cropRect = rect
            }

            // Negative edges are moved, not trimmed: left = -10, right = 40 becomes 0..50 and
            // keeps the width.
            if (cropRect.left < 0) {
                cropRect.offset(Math.abs(cropRect.left), 0)
            }

            if (cropRect.top < 0) {
                cropRect.offset(0, Math.abs(cropRect.top))
            }

            // A rect wider or taller than the bitmap is first cut down to the bitmap's size, so
            // the shift below can bring it fully inside.
            if (cropRect.width() > srcBitmap.width) {
                cropRect.right = cropRect.left + srcBitmap.width
            }

            if (cropRect.height() > srcBitmap.height) {
                cropRect.bottom = cropRect.top + srcBitmap.height
            }

            if (cropRect.right > srcBitmap.width) {
                // Shifts the rect left by the overflow, but never past x = 0. On a 100-wide
                // bitmap, 80..130 shifts by max(-30, -80) = -30 and becomes 50..100; the clamp
                // below catches any remainder.
                cropRect.offset(Math.max(srcBitmap.width - cropRect.right, -cropRect.left), 0)
                if (cropRect.right > srcBitmap.width) {
                    cropRect.right = srcBitmap.width
                }
            }

            if (cropRect.bottom > srcBitmap.height) {
                cropRect.offset(0, Math.max(srcBitmap.height - cropRect.bottom, -cropRect.top))
                if (cropRect.bottom > srcBitmap.height) {
                    cropRect.bottom = srcBitmap.height
                }
            }

            // Returns the input itself when the rect covers the whole bitmap, so process() neither
            // copies nor recycles anything.
            if (cropRect.left == 0 && cropRect.top == 0 && cropRect.width() == srcBitmap.width && cropRect.height() == srcBitmap.height) {
                return srcBitmap
            }

            val bitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), srcBitmap.config ?: Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            paintPool.use{paint->
                val dstRect = Rect(0,0,cropRect.width(), cropRect.height())
                canvas.drawBitmap(srcBitmap, cropRect, dstRect, paint)
            }
            return bitmap
        }

    }

    /**
     * Each config posts one transform onto the shared Matrix and may read the step's input size to
     * compute that transform.
     */
    private interface MatrixConfig{
        fun config(matrix: Matrix,srcBitmap: Bitmap)
    }
    /**
     * Collects scale and rotate configs and applies them all in one resample, in the order they
     * were added, because each one post-multiplies the matrix.
     */
    private class MatrixProcess:Process {

        /**
         * Each size-based config computes its factor from the step's input bitmap, not from what
         * earlier configs already did. setScale(0.5f).setWidth(100) on a 200-pixel-wide bitmap
         * posts 0.5 and then 0.5, which yields 50 pixels.
         */
        private val matrixConfigList = ArrayList<MatrixConfig>()

        fun setScale(scale: Float) {
            matrixConfigList.add(MatrixScale(scale = scale))
        }

        fun setTargetHeight(height: Int) {
            matrixConfigList.add(MatrixScale(height = height, scaleMode = ScaleMode.NOT_LESS_THEN))
        }

        fun setTargetWidth(width: Int) {
            matrixConfigList.add(MatrixScale(width = width, scaleMode = ScaleMode.NOT_LESS_THEN))
        }

        fun setTargetSize(width: Int, height: Int, scaleMode: ScaleMode) {
            matrixConfigList.add(MatrixScale(width = width, height = height, scaleMode = scaleMode))
        }

        fun setRotate(degrees: Float) {
            matrixConfigList.add(MatrixRotate(degrees,Float.NaN,Float.NaN))
        }

        fun setRotate(degrees: Float, px: Float, py: Float) {
            matrixConfigList.add(MatrixRotate(degrees,px,py))
        }

        override fun process(srcBitmap: Bitmap): Bitmap {
            val matrix = Matrix()

            matrixConfigList.forEach {
                it.config(matrix,srcBitmap)
            }

            // Bitmap.createBitmap maps the whole input through the matrix and sizes the result to
            // the transformed bounds. Filtering is on, so scaled pixels are interpolated.
            return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
        }

    }

    /**
     * Rotation about a pivot. When px or py is NaN, the pivot falls back to the centre of the
     * step's input bitmap on that axis.
     */
    private class MatrixRotate(private val degrees:Float,private val px: Float, private val py: Float):MatrixConfig{

        override fun config(matrix: Matrix, srcBitmap: Bitmap) {
            // NaN means "use the bitmap center"
            val cx = if (px.isNaN()) srcBitmap.width/2f else px
            val cy = if (py.isNaN()) srcBitmap.height/2f else py
            matrix.postRotate(degrees, cx, cy)
        }

    }

    /**
     * Exactly one branch applies, chosen in priority order: a positive scale, then both target
     * sides positive, then width only, then height only. Defaults of -1 mark fields as unset.
     */
    private class MatrixScale(private val scale:Float = -1f,private val width:Int = -1, private val height: Int = -1, private val scaleMode: ScaleMode = ScaleMode.STRETCH):MatrixConfig{

        override fun config(matrix: Matrix, srcBitmap: Bitmap) {
            if (scale > 0){
                matrix.postScale(scale, scale)
            }else if (width > 0 && height > 0){
                val srcScaleX = width * 1.0f / srcBitmap.width
                val srcScaleY = height * 1.0f / srcBitmap.height
                // For a 200x100 source and a 100x100 target, srcScaleX = 0.5 and srcScaleY = 1.0.
                // NOT_LESS_THEN picks 1.0 (200x100, covering the target), NOT_MORE_THEN picks 0.5
                // (100x50, fitting inside), and STRETCH gives 100x100.
                if (scaleMode == ScaleMode.NOT_LESS_THEN){
                    val maxScale = Math.max(srcScaleX, srcScaleY)
                    matrix.postScale(maxScale, maxScale)
                }else if (scaleMode == ScaleMode.NOT_MORE_THEN){
                    val minScale = Math.min(srcScaleX, srcScaleY)
                    matrix.postScale(minScale, minScale)
                }else if (scaleMode == ScaleMode.WIDTH){
                    matrix.postScale(srcScaleX, srcScaleX)
                }else if (scaleMode == ScaleMode.HEIGHT){
                    matrix.postScale(srcScaleY, srcScaleY)
                }else if (scaleMode == ScaleMode.STRETCH){
                    matrix.postScale(srcScaleX, srcScaleY)
                }
            }else if (width > 0){
                // setWidth passes NOT_LESS_THEN, so it always scales here. Only a setSize call
                // with a positive width, no positive height and mode HEIGHT leaves the matrix
                // unchanged.
                val toWidthScale = width * 1.0f / srcBitmap.width
                if (scaleMode != ScaleMode.HEIGHT) {
                    matrix.postScale(toWidthScale, toWidthScale)
                }
            }else if (height > 0){
                // Mirrors the width-only case: setHeight always scales, and only mode WIDTH
                // suppresses it.
                val toHeightScale = height * 1.0f / srcBitmap.height
                if (scaleMode != ScaleMode.WIDTH) {
                    matrix.postScale(toHeightScale, toHeightScale)
                }
            }
        }
    }


    /**
     * Copies every pixel into an IntArray, swaps matching values, and builds a new bitmap of the
     * same size and config from the array.
     */
    private class ReplaceColorProcess(private val oldColor:Int,private val newColor:Int):Process{
        override fun process(srcBitmap: Bitmap): Bitmap {
            val pixels = IntArray(srcBitmap.width * srcBitmap.height)
            srcBitmap.getPixels(pixels, 0, srcBitmap.width, 0, 0, srcBitmap.width, srcBitmap.height)

            for (i in pixels.indices){
                val pixel = pixels[i]
                // Matches exact ARGB ints. With the Int.MAX_VALUE marker, any pixel that is not
                // the all-zero int is replaced, including pixels that are partly transparent.
                if (pixel == oldColor || (oldColor == Int.MAX_VALUE && pixel != 0x0)){
                    pixels[i] = newColor
                }
            }

            return Bitmap.createBitmap(pixels,srcBitmap.width, srcBitmap.height,srcBitmap.config)
        }
    }

    private class RoundProcess:Process{
        /**
         * Holds x and y radii per corner in Path.addRoundRect order: top-left, top-right,
         * bottom-right, bottom-left. All zeros gives square corners.
         */
        private val radiiArray = floatArrayOf(0.0f, 0.0f,0.0f, 0.0f,0.0f, 0.0f,0.0f, 0.0f)

        /**
         * 设置圆角
         *
         * @param radii 圆角的弧度
         */
        fun setRadii(radii: Float) {
            // Sets both axes of all four corners to the same value.
            for (i in radiiArray.indices) {
                radiiArray[i] = radii
            }
        }

        /**
         * 设置左上的圆角
         *
         * @param radii 圆角的弧度
         */
        fun setLeftTopRadii(radii: Float) {
            radiiArray[0] = radii
            radiiArray[1] = radii
        }

        /**
         * 设置左上的圆角
         *
         * @param rx 长轴
         * @param ry 短轴
         */
        fun setLeftTopRadii(rx: Float, ry: Float) {
            radiiArray[0] = rx
            radiiArray[1] = ry
        }

        /**
         * 设置右上的圆角
         *
         * @param radii 圆角的弧度
         */
        fun setRightTopRadii(radii: Float) {
            radiiArray[2] = radii
            radiiArray[3] = radii
        }

        /**
         * 设置右上的圆角
         *
         * @param rx 长轴
         * @param ry 短轴
         */
        fun setRightTopRadii(rx: Float, ry: Float) {
            radiiArray[2] = rx
            radiiArray[3] = ry
        }

        /**
         * 设置右下的圆角
         *
         * @param radii 圆角的弧度
         */
        fun setRightBottomRadii(radii: Float) {
            radiiArray[4] = radii
            radiiArray[5] = radii
        }

        /**
         * 设置右下的圆角
         *
         * @param rx 长轴
         * @param ry 短轴
         */
        fun setRightBottomRadii(rx: Float, ry: Float) {
            radiiArray[4] = rx
            radiiArray[5] = ry
        }

        /**
         * 设置左下的圆角
         *
         * @param radii 圆角的弧度
         */
        fun setLeftBottomRadii(radii: Float) {
            radiiArray[6] = radii
            radiiArray[7] = radii
        }

        /**
         * 设置左下的圆角
         *
         * @param rx 长轴
         * @param ry 短轴
         */
        fun setLeftBottomRadii(rx: Float, ry: Float) {
            radiiArray[6] = rx
            radiiArray[7] = ry
        }

        /**
         * Fills a rounded-rect path the size of the input, then draws the input with SRC_IN so
         * that pixels outside the path become transparent.
         */
        override fun process(srcBitmap: Bitmap): Bitmap {
            val bitmap = Bitmap.createBitmap(srcBitmap.width, srcBitmap.height, srcBitmap.config ?: Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Adds anti-aliasing and bitmap filtering to every draw on this canvas, which smooths
            // the curved edges.
            canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val path = Path()
            path.addRoundRect(RectF(0f, 0f, srcBitmap.width.toFloat(), srcBitmap.height.toFloat()), radiiArray, Path.Direction.CW)
            // The path is filled with the pooled Paint's default color, so only its coverage
            // matters to SRC_IN. The xfermode is set after the path is drawn so that it applies to
            // the bitmap alone.
            paintPool.use{paint->
                canvas.drawPath(path, paint)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvas.drawBitmap(srcBitmap, 0f, 0f, paint)
            }
            return bitmap
        }
    }

}
