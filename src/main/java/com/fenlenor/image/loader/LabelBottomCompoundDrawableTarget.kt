/*
 * Points the shared direction-based target at the bottom compound drawable slot of a LabelView.
 */
package com.fenlenor.image.loader

import com.fenlenor.android.widget.LabelView

open class LabelBottomCompoundDrawableTarget(labelView: LabelView) :
    LabelCompoundDrawableTarget(labelView, LabelCompoundDrawableTarget.DIRECTION_BOTTOM)
