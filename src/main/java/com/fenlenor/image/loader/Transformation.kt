/*
 * Defines the image transformations a loader can chain. Each one turns a Drawable into a Drawable
 * and reports an id built only from its own parameters, so equal parameters give equal ids. Most
 * of them act only on a BitmapDrawable: they hand its bitmap to a BitmapProcess chain and wrap the
 * processed bitmap back into a drawable. Any other drawable type is returned untouched. The blur
 * does its own work through RenderScript, and the color filter works on any drawable by mutating
 * it.
 */
package com.fenlenor.image.loader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

import com.fenlenor.extensions.toHex
import com.fenlenor.image.BitmapProcess
import com.fenlenor.image.CropMode
import com.fenlenor.image.toDrawable
import com.fenlenor.image.ScaleMode
import com.fenlenor.util.ContextHolder

import kotlin.math.min

/**
 * Implementations here return either a new drawable or their input object. Callers compare the two
 * by identity to decide whether the old bitmap can be freed.
 */
interface Transformation {
    /**
     * transformation id
     *
     * @return id
     */
    fun getId():String

    /**
     * make transformation
     *
     * @param drawable src Drawable
     * @return result Drawable
     */
    fun transform(drawable: Drawable): Drawable

    /**
     * circle round image
     */
    class CircleTransformation (private val radius:Float, private val x:Float, private val y:Float) : Transformation {
        override fun getId(): String {
            // NaN marks an unset parameter. The id shows it as "All" or "center" instead of "NaN".
            val radiusStr = if(radius.isNaN()) "All" else radius.toString()
            val xStr = if(x.isNaN()) "center" else x.toString()
            val yStr = if(y.isNaN()) "center" else y.toString()
            return "circle_radius($radiusStr)_x($xStr)_y($yStr)"
        }

        override fun transform(drawable: Drawable): Drawable {
            if (drawable is BitmapDrawable) {
                // Unset values are resolved from the bitmap. NaN x and y become its centre, and a
                // NaN radius becomes half its shorter side. So a 300x200 bitmap gets centre (150,
                // 100) and radius 100.
                var x = this.x
                if (x.isNaN()) {
                    x = drawable.bitmap.width/2.0f
                }
                var y = this.y
                if (y.isNaN()) {
                    y = drawable.bitmap.height/2.0f
                }
                var radius = this.radius
                if (radius.isNaN()) {
                    radius = min(drawable.bitmap.width, drawable.bitmap.height)/2.0f
                }
                // The resolved numbers, never the NaN markers, are what reach setCircle.
                val dstBmp = BitmapProcess.on(drawable.bitmap).setCircle(x, y, radius).process()
                return dstBmp.toDrawable()
            }
            return drawable
        }
    }

    /**
     * Crop image
     */
    class CropTransformation(private val width:Float, private val height:Float,
                             private val cropMode:CropMode) : Transformation {
        override fun getId(): String {
            // The crop mode appears through its own toString, so two modes that print alike would
            // give the same id.
            return "crop_width($width)_height($height)_cropMode(${cropMode})"
        }

        override fun transform(drawable: Drawable): Drawable {
            if (drawable is BitmapDrawable) {
                val dstBmp = BitmapProcess.on(drawable.bitmap).crop(width, height, cropMode).process()
                return dstBmp.toDrawable()
            }
            return drawable
        }
    }

    /**
     * Rotate image
     */
    class RotateTransformation(private val degrees:Float, private val x:Float, private val y:Float) : Transformation {

        override fun getId(): String {
            val xStr = if(x.isNaN()) "center" else x.toString()
            val yStr = if (y.isNaN()) "center" else y.toString()
            return "rotate_degrees($degrees)_x($xStr)_y($yStr)"
        }

        override fun transform(drawable: Drawable): Drawable {
            if (drawable is BitmapDrawable) {
                // x and y go to setRotate unchanged, NaN included. Unlike the circle, this class
                // resolves no centre itself.
                val dstBmp = BitmapProcess.on(drawable.bitmap).setRotate(degrees, x, y).process()
                return dstBmp.toDrawable()
            }
            return drawable
        }
    }

    /**
     * Round corners image
     */
    class RoundTransformation(private val radii: Float) : Transformation {
        override fun getId() = "round_radii($radii)"

        override fun transform(drawable: Drawable): Drawable {
            if (drawable is BitmapDrawable) {
                val dstBmp = BitmapProcess.on(drawable.bitmap).setRoundRadii(radii).process()
                return dstBmp.toDrawable()
            }
            return drawable
        }
    }

    /**
     * Change color of image
     */
    class ChangeColorTransformation(private val srcColor: Int, private val targetColor:Int) : Transformation {
        override fun getId(): String {
            // An srcColor of Int.MAX_VALUE is shown as "All" in the id. The value itself is still
            // passed unchanged to replaceColor.
            val srcColorStr = if(srcColor == Int.MAX_VALUE) "All" else srcColor.toHex()
            val targetColorStr = targetColor.toHex()
            return "changeColor_srcColor($srcColorStr)_targetColor($targetColorStr)"
        }

        override fun transform(drawable: Drawable): Drawable {
            if (drawable is BitmapDrawable) {
                val dstBmp = BitmapProcess.on(drawable.bitmap)
                    .replaceColor(srcColor, targetColor).process()
                return dstBmp.toDrawable()
            }
            return drawable
        }
    }

    /**
     * Change size of image
     */
    class ChangeSizeTransformation(private val width: Int, private val height: Int, private val mode: ScaleMode) : Transformation {

        override fun getId(): String {
            return "changeSize_width($width)_height($height)_mode($mode)"
        }

        override fun transform(drawable: Drawable): Drawable {
            if (drawable is BitmapDrawable) {
                val srcBitmap = drawable.bitmap
                val dstBitmap = BitmapProcess.on(srcBitmap).setSize(width, height, mode).process()
                val finalDrawable: BitmapDrawable
                // The result is padded to the exact requested size unless the mode is
                // NOT_LESS_THEN, either side is zero or negative, or the result already matches.
                // For example, a 200x200 request that yields 200x150 is drawn onto a new 200x200
                // bitmap at offset (0, 25), so the uncovered rows stay transparent.
                if(mode != ScaleMode.NOT_LESS_THEN && width>0 && height>0 && (width != dstBitmap.width || height != dstBitmap.height)) {
                    // A result whose config is null falls back to ARGB_8888 for the padded bitmap.
                    val bitmap = Bitmap.createBitmap(width, height, dstBitmap.config ?: Bitmap.Config.ARGB_8888)
                    Canvas(bitmap).drawBitmap(dstBitmap,
                        (width - dstBitmap.width)/2.0f,
                        (height - dstBitmap.height)/2.0f,
                        null)
                    // The processed bitmap is no longer needed once it has been drawn onto the
                    // canvas. The source bitmap is left for the caller to release.
                    dstBitmap.recycle()
                    finalDrawable = bitmap.toDrawable()
                } else {
                    finalDrawable = dstBitmap.toDrawable()
                }
                return finalDrawable
            }
            return drawable
        }
    }

    /**
     * Add border to image
     */
    class BorderTransformation(private val color:Int, private val borderWidth:Float) : Transformation {
        override fun getId(): String {
            // Unlike the other colour ids, the border colour is written as a decimal integer
            // rather than through toHex.
            val colorStr = color.toString()
            return "border_color($colorStr)_width($borderWidth)"
        }

        override fun transform(drawable: Drawable): Drawable {
            if (drawable is BitmapDrawable) {
                val dstBmp = BitmapProcess.on(drawable.bitmap).setBorder(color, borderWidth).process()
                return dstBmp.toDrawable()
            }
            return drawable
        }
    }


    /**
     * Scale image
     */
    class ScaleTransformation(private val scale:Float) : Transformation {

        override fun getId() = "scale_$scale"

        override fun transform(drawable: Drawable): Drawable {
            if (drawable is BitmapDrawable) {
                val dstBmp = BitmapProcess.on(drawable.bitmap).setScale(scale).process()
                return dstBmp.toDrawable()
            }
            return drawable
        }
    }

    /**
     * Make blur for image
     */
    class BlurTransformation(private val scale:Int, private val radius:Float) : Transformation {
        override fun getId(): String {
            return "blur_scale($scale)_radius($radius)"
        }

        override fun transform(drawable: Drawable): Drawable {
            if (drawable is BitmapDrawable) {
                val srcBitmap = drawable.bitmap
                val changedBmp = blur(srcBitmap)
                return changedBmp.toDrawable()
            }
            return drawable
        }

        /**
         * With a scale of 1 or more, the bitmap is shrunk by integer division, blurred, then
         * stretched back to the source size. For example, 1000x800 with scale 4 is blurred at
         * 250x200 and returned at 1000x800. A scale below 1 blurs the source bitmap itself in
         * place and returns that same object.
         */
        private fun blur(srcBitmap: Bitmap): Bitmap {
            val changedBmp: Bitmap
            if (scale >= 1) {
                val scaledBitmap = Bitmap.createScaledBitmap(srcBitmap,
                    srcBitmap.width / scale, srcBitmap.height / scale, false)
                changedBmp = rsBlur(scaledBitmap)
                if (scaledBitmap != changedBmp) {
                    scaledBitmap.recycle()
                }
                // Scaling without filtering produces a new bitmap at the original dimensions, so
                // the caller sees the same size it passed in.
                return Bitmap.createScaledBitmap(changedBmp, srcBitmap.width, srcBitmap.height, false)
            } else {
                changedBmp = rsBlur(srcBitmap)
            }
            return changedBmp
        }

        /**
         * Blurs in place: the output is copied back into srcBitmap, and that same object is
         * returned.
         */
        private fun rsBlur(srcBitmap: Bitmap):Bitmap {
            // A fresh RenderScript context is created for each call. The finally block destroys it
            // even if allocation or the script throws.
            val rs = RenderScript.create(ContextHolder.get())
            try {
                val input = Allocation.createFromBitmap(rs, srcBitmap)
                // The output allocation takes the input's type, so its size and format match the
                // bitmap it is copied back into.
                val output = Allocation.createTyped(rs, input.type)
                // U8_4 is the four-channel, 8-bit-per-channel element that matches 32-bit pixels.
                val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                script.setInput(input)
                script.setRadius(radius)
                script.forEach(output)
                output.copyTo(srcBitmap)
            } finally {
                rs.destroy()
            }
            return srcBitmap
        }
    }

    /**
     * Set color filter to image
     */
    class ColorFilterTransformation(private val color:Int) : Transformation {
        override fun getId(): String {
            val colorStr = color.toHex()
            return "colorFilter_color($colorStr)"
        }

        override fun transform(drawable: Drawable): Drawable {
            // mutate() gives this drawable its own state, so the filter does not spread to other
            // drawables sharing it. Unlike the others, this transformation accepts any drawable
            // type.
            val dstDrawable = drawable.mutate()
            // SRC_ATOP paints the colour only over the drawable's non-transparent pixels, which
            // keeps its alpha shape.
            dstDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            return dstDrawable
        }
    }
}
