/*
 * Does nothing when the code is 0; otherwise, including a null response, it hides loading and
 * toasts the message.
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.BusinessResponse

fun jiPushExistCheck(response: BusinessResponse<Any>?, activity: LoginActivity) {
    if (response?.code == 0) {
        return
    }
    activity.hideLoginLoading()
    activity.showToast(response?.message)
}
