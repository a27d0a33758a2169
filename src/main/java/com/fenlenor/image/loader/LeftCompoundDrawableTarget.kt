/*
 * Passes a TextView to CompoundDrawableTarget with the direction fixed to DIRECTION_LEFT, so
 * callers supply only the view.
 */
package com.fenlenor.image.loader

import android.widget.TextView

open class LeftCompoundDrawableTarget(txtView: TextView) :
    CompoundDrawableTarget(txtView, CompoundDrawableTarget.DIRECTION_LEFT)
