/*
 * A CompoundDrawableTarget fixed to DIRECTION_TOP for the given TextView.
 */
package com.fenlenor.image.loader

import android.widget.TextView

open class TopCompoundDrawableTarget(txtView: TextView) : CompoundDrawableTarget(txtView, CompoundDrawableTarget.DIRECTION_TOP)
