/*
 * Exposes the library's suspending startActivityResult as a FragmentActivity extension, returning
 * the launched intent's result wrapper.
 */
package com.evmedex.im.helper

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.StartActivityResult
import com.fenlenor.android.startActivityResult

suspend fun FragmentActivity.startIntentForResult(intent: Intent): StartActivityResult<Intent> {
    return startActivityResult(intent)
}
