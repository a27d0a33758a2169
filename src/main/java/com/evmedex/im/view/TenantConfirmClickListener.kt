/*
 * Confirm button for the tenant picker: closes the dialog and resumes the waiting coroutine with
 * the code held in the shared ref. TenantItemSelectedListener updates that ref on each selection.
 */
package com.evmedex.im.view

import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class TenantConfirmClickListener(
    private val dialog: AlertDialog,
    private val continuation: CancellableContinuation<String?>,
    private val selectedPlatformCode: Ref.ObjectRef<String>,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        continuation.resume(selectedPlatformCode.element, IgnoreTenantCancel)
    }
}
