/*
 * Resumes the tenant coroutine with null when the dialog is dismissed.
 */
package com.evmedex.im.view

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

internal class TenantDismissListener(
    private val continuation: CancellableContinuation<String?>,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Skipped once a button has already resumed the continuation, because resuming twice
        // throws.
        if (continuation.isActive) continuation.resume(null, IgnoreTenantDismiss)
    }
}
