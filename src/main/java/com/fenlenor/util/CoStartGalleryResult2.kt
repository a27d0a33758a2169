/*
 * Turns a gallery result Intent into a success carrying its data Uri, or into a failure when the
 * Intent has no data.
 */
package com.fenlenor.util

import android.content.Intent
import android.net.Uri
import com.fenlenor.android.StartActivityResult

private object CoStartGalleryResult2 : (Intent) -> StartActivityResult<Uri> {
    override fun invoke(intent: Intent): StartActivityResult<Uri> {
        // A null data Uri skips the let block, and the Elvis branch returns the failure.
        intent.data?.let {
            return StartActivityResult.success(it)
        } ?: return StartActivityResult.failure()
    }
}
