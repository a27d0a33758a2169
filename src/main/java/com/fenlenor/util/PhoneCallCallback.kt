/*
 * Acts on the answer to a call-permission request. If it is granted, an ACTION_CALL Intent with a
 * tel: Uri for the stored number is routed and started from the activity. If it is refused, only
 * the supplied fallback runs.
 */
package com.fenlenor.util

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import com.fenlenor.android.Callback
import com.fenlenor.router.Router

class PhoneCallCallback(private val phoneNum: String, private val activity: ComponentActivity,private val noGrantCallback: () -> Unit) : Callback<Boolean> {
    override fun invoke(grant: Boolean) {
        if (grant) {
            Router.on(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNum")))
                .start(activity)
        } else {
            noGrantCallback()
        }
    }
}
