/*
 * Opens a PDF from a URL through OpenPdfHelper, showing the owner's loading dialog when the
 * helper's callback passes true and dismissing it when it passes false.
 */
package com.evmedex.im.view.web

import com.evmedex.im.helper.OpenPdfHelper

suspend fun NewJsBridgePluginManager.openPdf(url: String) {
    OpenPdfHelper.open(url) {
        if (it) {
            owner.showLoadingDialog()
        } else {
            owner.dismissLoadingDialog()
        }
    }
}
