/*
 * Fixes the compound-drawable target to the TextView's bottom slot.
 */
package com.fenlenor.image.loader

import android.widget.TextView

class BottomCompoundDrawableTarget(txtView: TextView) :
    CompoundDrawableTarget(txtView, DIRECTION_BOTTOM)
