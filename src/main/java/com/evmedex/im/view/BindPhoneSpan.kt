/*
 * Clickable text span: a tap dismisses the given dialog and calls showDialog on the login activity
 * with the stored phone and true. The span draws in the blue_026bff color with no underline.
 */
package com.evmedex.im.view

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.evmedex.im.R

class BindPhoneSpan(
    private val dialog: AlertDialog,
    private val activity: LoginActivity,
    private val phone: String?,
    private val context: LoginActivity,
) : ClickableSpan() {

    override fun onClick(widget: View) {
        dialog.dismiss()
        activity.showDialog(phone, true)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = ContextCompat.getColor(context, R.color.blue_026bff)
        ds.isUnderlineText = false
    }
}
