/*
 * Passes a TextView to CompoundDrawableTarget with the direction fixed to DIRECTION_RIGHT, so
 * callers supply only the view.
 */
package com.fenlenor.image.loader

import android.widget.TextView

open class RightCompoundDrawableTarget(txtView: TextView) :
    CompoundDrawableTarget(txtView, CompoundDrawableTarget.DIRECTION_RIGHT)
