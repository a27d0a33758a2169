/*
 * Points the shared direction-based target at the left compound drawable slot of a LabelView.
 */
package com.fenlenor.image.loader

import com.fenlenor.android.widget.LabelView

open class LabelLeftCompoundDrawableTarget(labelView: LabelView) : LabelCompoundDrawableTarget(labelView, LabelCompoundDrawableTarget.DIRECTION_LEFT)
