/*
 * Toasts the server message when the user-exists response is null or nonzero.
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.BusinessResponse

internal fun LoginActivity.showIsExistResult(response: BusinessResponse<Any>?) {
    if (response?.code != 0) {
        showToast(response?.message)
    }
}
