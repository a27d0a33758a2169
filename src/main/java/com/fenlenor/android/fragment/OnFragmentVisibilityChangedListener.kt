package com.fenlenor.android.fragment

/**
 * Told when a [BaseFragment] becomes visible to the user or stops being visible.
 */
interface OnFragmentVisibilityChangedListener {
    fun onFragmentVisibilityChanged(visible: Boolean)
}
