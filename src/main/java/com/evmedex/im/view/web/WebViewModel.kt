/*
 * Runs the base upgrade check with an empty callback, but only while no upgrade dialog is already
 * showing.
 */
package com.evmedex.im.view.web

import com.evmedex.im.view.BaseViewModel
import com.evmedex.im.view.dialog.appUpgrade.AppUpgradeDialog

class WebViewModel : BaseViewModel<WebContract.State>(WebContract.State()) {
    fun checkUpgrade(showToast: Boolean = true) {
        if (!AppUpgradeDialog.isShowing()) {
            super.checkUpgrade(showToast){}
        }
    }
}
