package com.fenlenor.android.popup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.fenlenor.extensions.pt2px

/**
 * 说明: DialogFragment 基类. The subclass builds its content in [createView] and draws its own background:
 * the window is transparent and untitled, wrap-content unless set to match its parent.
 */
abstract class Dialog : DialogFragment() {

    private var backKeyCancelable = true
    private var touchOutsideCancelable = true
    private var width = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT

    abstract fun createView(ctx: Context): View

    fun isBackKeyCancelable(cancelable: Boolean) = apply { backKeyCancelable = cancelable }

    fun isTouchOutsideCancelable(cancelable: Boolean) = apply { touchOutsideCancelable = cancelable }

    fun widthMatchParent() = apply { width = ViewGroup.LayoutParams.MATCH_PARENT }

    fun heightMatchParent() = apply { height = ViewGroup.LayoutParams.MATCH_PARENT }

    /**
     * Shown in the fragment's child FragmentManager, so the dialog goes away with the fragment.
     */
    fun show(fragment: Fragment) = show(fragment.childFragmentManager, javaClass.name)

    /** A size in design points, in pixels for this dialog's context. */
    protected fun pt2px(value: Int): Int = value.pt2px(requireContext())

    protected fun pt2px(value: Float): Float = value.pt2px(requireContext())

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(touchOutsideCancelable)
            // The back key is consumed while the dialog may not be cancelled by it.
            setOnKeyListener { _, keyCode, _ -> !backKeyCancelable && keyCode == KeyEvent.KEYCODE_BACK }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createView(requireContext())

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(width, height)
        }
    }
}
