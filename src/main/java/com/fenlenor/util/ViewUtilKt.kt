/*
 * Snapshot array of a ViewGroup's current children, in index order.
 */
package com.fenlenor.util

import android.view.View
import android.view.ViewGroup

val ViewGroup.children
    get() = (0 until childCount).map { getChildAt(it) }.toTypedArray()
