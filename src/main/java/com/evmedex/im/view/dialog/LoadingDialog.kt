/*
 * Builds a compact loading dialog: a white rounded card with a small blue indeterminate spinner
 * above a text label. The companion create sets the dialog's size from the screen width and passes
 * the builder to BaseDialog. createContentView supplies the card for BaseDialog's frame.
 */
package com.evmedex.im.view.dialog

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import com.fenlenor.android.widget.labelView
import com.fenlenor.extensions.dp2px
import com.fenlenor.image.radius
import com.fenlenor.image.rectangleDrawable
import com.evmedex.im.Constants
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Instances come only from create, which fills in the builder first.
 */
class LoadingDialog private constructor(context: Context, builder: BaseDialog.Builder) : BaseDialog(context, builder) {
    override fun _FrameLayout.createContentView(builder: BaseDialog.Builder): View = verticalLayout {
        background = rectangleDrawable {
            color = Constants.Color.WHITE
            radius { radius = 5f.dp2px() }
        }
        padding = 15.dp2px()
        gravity = Gravity.CENTER

        progressBar(android.R.style.Widget_ProgressBar_Small) { indeterminateTintList = ColorStateList.valueOf(Constants.Color.BLUE) }
        labelView {
            textColor = Constants.Color.BLACK
            textSize = Constants.TextSize.normal
            text = "请稍候..."
        }.lparams(wrapContent, wrapContent) { topMargin = 10.dp2px() }
    }

    companion object {

        fun create(context: Context): LoadingDialog {
            val builder = BaseDialog.Builder().apply {
                isTransparent = true
                // Both sides scale with screen width, so the box keeps the same shape; a
                // 1080-pixel-wide screen gives 518 by 410, since toInt truncates.
                width = (context.resources.displayMetrics.widthPixels * 0.48).toInt()
                height = (context.resources.displayMetrics.widthPixels * 0.38).toInt()
            }
            return LoadingDialog(context, builder)
        }

    }
}
