/*
 * Passes a LabelView to LabelCompoundDrawableTarget with the direction fixed to DIRECTION_RIGHT,
 * so callers supply only the view.
 */
package com.fenlenor.image.loader

import com.fenlenor.android.widget.LabelView

open class LabelRightCompoundDrawableTarget(labelView: LabelView) :
    LabelCompoundDrawableTarget(labelView, LabelCompoundDrawableTarget.DIRECTION_RIGHT)
