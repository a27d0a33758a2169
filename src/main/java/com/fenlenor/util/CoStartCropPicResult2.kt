/*
 * Reports a crop result as a success carrying Unit, whatever the returned Intent contains.
 */
package com.fenlenor.util

import android.content.Intent
import com.fenlenor.android.StartActivityResult

private object CoStartCropPicResult2 : (Intent) -> StartActivityResult<Unit> {
    override fun invoke(it: Intent) = StartActivityResult.success(Unit)
}
