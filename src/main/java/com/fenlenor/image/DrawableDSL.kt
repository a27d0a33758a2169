/*
 * Builds Android drawables and a ColorStateList from configuration lambdas. The bitmap and color
 * factories create the platform object and run the caller's block on it directly. The shape
 * factories create a GradientDrawable and set its shape type. Each then runs the block on a fresh
 * builder, whose build call copies the collected settings onto that drawable. The layer,
 * state-list, color-state-list and clip factories only run the block on their builder and return
 * what its build produces.
 */
package com.fenlenor.image

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RotateDrawable
import android.graphics.drawable.StateListDrawable
import org.jetbrains.anko.internals.AnkoInternals
import java.io.InputStream

/**
 * -------------------------------- Bitmap----------------------------------
 */

@PublishedApi
internal inline fun BitmapDrawable.applyInit(init: BitmapDrawable.() -> Unit): BitmapDrawable = apply {
    // Fills the rect returned by bounds with the intrinsic size before init runs, so init sees
    // these bounds and can change them; a 64x32 bitmap gets left 0, top 0, right 64, bottom 32.
    bounds.left = 0
    bounds.right = this.intrinsicWidth
    bounds.top = 0
    bounds.bottom = this.intrinsicHeight
}.apply { init() }

inline fun bitmapDrawable(
        bitmap: Bitmap, init: BitmapDrawable.() -> Unit = {}
) = BitmapDrawable(bitmap).applyInit(init)

inline fun bitmapDrawable(res: Resources, bitmap: Bitmap,
                          init: BitmapDrawable.() -> Unit = {}) =
        BitmapDrawable(res, bitmap).applyInit(init)

inline fun bitmapDrawable(filePath: String, init: BitmapDrawable.() -> Unit = {}) =
        BitmapDrawable(filePath).applyInit(init)

inline fun bitmapDrawable(res: Resources, filePath: String,
                          init: BitmapDrawable.() -> Unit = {}) =
        BitmapDrawable(res, filePath).applyInit(init)

inline fun bitmapDrawable(inStream: InputStream,
                          init: BitmapDrawable.() -> Unit = {}) =
        BitmapDrawable(inStream).applyInit(init)

inline fun bitmapDrawable(res: Resources, inStream: InputStream,
                          init: BitmapDrawable.() -> Unit = {}) =
        BitmapDrawable(res, inStream).applyInit(init)

/**
 * The resource is decoded into a Bitmap first and handed to the Bitmap-only overload, so res is
 * used for decoding but is not passed to the BitmapDrawable constructor.
 */
inline fun bitmapDrawable(res: Resources, resId: Int,
                          init: BitmapDrawable.() -> Unit = {}) =
        bitmapDrawable(BitmapFactory.decodeResource(res, resId), init)

inline fun colorDrawable(color: Int, init: ColorDrawable.() -> Unit = {}) =
        ColorDrawable(color).apply(init)

/**
 * Runs body only when the receiver is a real number: 1.5f ifNotNaN { } runs it, Float.NaN ifNotNaN
 * { } skips it.
 */
internal inline infix fun Float.ifNotNaN(body: () -> Unit) {
    if (!this.isNaN()) {
        body()
    }
}

/**
 * -------------------------------- GradientDrawable ----------------------------------
 */

inline fun ShapeBuilder.size(init: SizeBuilder.() -> Unit) = size.init()
/**
 * Like size, padding and gradient, this runs the block on the builder's existing sub-builder
 * rather than a new one, so repeated calls add to the same object.
 */
inline fun ShapeBuilder.stroke(init: StrokeBuilder.() -> Unit) = stroke.init()
inline fun ShapeBuilder.padding(init: PaddingBuilder.() -> Unit) = padding.init()

inline var PaddingBuilder.verticalPadding: Int
    /**
     * Error-level deprecation makes any read fail to compile, so the property can only be written.
     */
    @Deprecated("No getter.", level = DeprecationLevel.ERROR)
    get() {
        AnkoInternals.noGetter()
    }
    set(v) {
        // One assignment sets both vertical sides; verticalPadding = 8 gives top 8 and bottom 8.
        top = v
        bottom = v
    }

inline var PaddingBuilder.horizontalPadding: Int
    @Deprecated("No getter.", level = DeprecationLevel.ERROR)
    get() {
        AnkoInternals.noGetter()
    }
    set(v) {
        // Same pattern for the horizontal sides: horizontalPadding = 4 gives left 4 and right 4.
        left = v
        right = v
    }

inline fun ShapeBuilder.gradient(init: GradientBuilder.() -> Unit) = gradient.init()
/**
 * Only RadiusShapeBuilder exposes radiusBuilder, so of the shape factories below, only
 * rectangleDrawable accepts a radius block.
 */
inline fun RadiusShapeBuilder.radius(init: RadiusBuilder.() -> Unit) = radiusBuilder.init()

inline fun rectangleDrawable(init: RadiusShapeBuilder.() -> Unit): GradientDrawable {
    val gradientDrawable = GradientDrawable()
    // The shape type is set before init and build run, so the builder's settings are applied to a
    // drawable that already has its final shape.
    gradientDrawable.shape = Shape.RECTANGLE.value
    val shapeBuilder = RadiusShapeBuilder()
    shapeBuilder.init()
    shapeBuilder.build(gradientDrawable)
    return gradientDrawable
}

inline fun ovalDrawable(init: ShapeBuilder.() -> Unit): GradientDrawable {
    val gradientDrawable = GradientDrawable()
    gradientDrawable.shape = Shape.OVAL.value
    val shapeBuilder = ShapeBuilder()
    shapeBuilder.init()
    shapeBuilder.build(gradientDrawable)
    return gradientDrawable
}

inline fun lineDrawable(init: ShapeBuilder.() -> Unit): GradientDrawable {
    val gradientDrawable = GradientDrawable()
    gradientDrawable.shape = Shape.LINE.value
    val shapeBuilder = ShapeBuilder()
    shapeBuilder.init()
    shapeBuilder.build(gradientDrawable)
    return gradientDrawable
}

inline fun ringDrawable(init: RingShapeBuilder.() -> Unit): GradientDrawable {
    val gradientDrawable = GradientDrawable()
    gradientDrawable.shape = Shape.RING.value
    // Ring uses RingShapeBuilder rather than the plain ShapeBuilder used by oval and line.
    val shapeBuilder = RingShapeBuilder()
    shapeBuilder.init()
    shapeBuilder.build(gradientDrawable)
    return gradientDrawable
}

/**
 * -------------------------------- LayerDrawable ----------------------------------
 */

inline fun layerDrawable(init: LayerDrawableBuilder.() -> Unit): LayerDrawable {
    val layerDrawableBuilder = LayerDrawableBuilder()
    layerDrawableBuilder.init()
    // The LayerDrawable is created by build from whatever init registered on the builder.
    return layerDrawableBuilder.build()
}

/**
 * -------------------------------- StateListDrawable ----------------------------------
 */

inline fun stateListDrawable(init: StateListDrawableBuilder.() -> Unit): StateListDrawable {
    val stateListDrawableBuilder = StateListDrawableBuilder()
    stateListDrawableBuilder.init()
    return stateListDrawableBuilder.build()
}

inline fun colorStateList(init: ColorStateListBuilder.() -> Unit): ColorStateList {
    val colorStateListBuilder = ColorStateListBuilder()
    colorStateListBuilder.init()
    // Returns a ColorStateList rather than a Drawable, built from the entries init added.
    return colorStateListBuilder.build()
}

/**
 * -------------------------------- RotateDrawable ----------------------------------
 */

inline fun rotateDrawable(drawable: Drawable,
                          init: RotateDrawable.() -> Unit): RotateDrawable = RotateDrawable()
        .apply { this.drawable = drawable }
        .apply(init)


/**
 * -------------------------------- ClipDrawable ----------------------------------
 */

inline fun clipDrawable(init: ClipDrawableBuilder.() -> Unit): ClipDrawable {
    val clipDrawableBuilder = ClipDrawableBuilder()
    clipDrawableBuilder.init()
    // As with the other builder-based factories, the result exists only after init has finished
    // and build is called.
    return clipDrawableBuilder.build()
}
