/*
 * Runs address selection on the current top activity by handing this manager to
 * addressChooseLocation.
 */
package com.evmedex.im.view.web

import com.fenlenor.android.helper.withTopActivity

suspend fun NewJsBridgePluginManager.addressChoose(obj: Any?, handler: ((Boolean, String?) -> Unit)){
    withTopActivity {
        addressChooseLocation(this@addressChoose,obj,handler,it)
    }
}
