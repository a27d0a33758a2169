/*
 * Hides loading and reports an unbind result; only code 0 also dismisses the dialog, otherwise the
 * server message is toasted.
 */
package com.evmedex.im.view

import androidx.appcompat.app.AlertDialog
import com.evmedex.im.model.network.BusinessResponse

internal fun LoginActivity.handleUnbindResult(
    result: BusinessResponse<Any>?,
    alertDialog: AlertDialog
) {

    hideLoginLoading()
    if (result?.code == 0) {
        showToast("解绑成功,请重新登录！")
        alertDialog.dismiss()
    } else {
        showToast("解绑失败：" + result?.message)
    }
}
