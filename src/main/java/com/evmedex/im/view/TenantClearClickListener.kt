/*
 * Clear button for the tenant picker: empties the stored platformCode, closes the dialog and
 * resumes the waiting coroutine with null.
 */
package com.evmedex.im.view

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.evmedex.im.model.SP
import kotlinx.coroutines.CancellableContinuation

internal class TenantClearClickListener(
    private val dialog: AlertDialog,
    private val continuation: CancellableContinuation<String?>,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        SP.putValue("platformCode", "")
        dialog.dismiss()
        continuation.resume(null, IgnoreTenantClear)
    }
}
