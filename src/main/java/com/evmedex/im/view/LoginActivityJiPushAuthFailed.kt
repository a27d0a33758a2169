/*
 * Hides the login loading state, then shows a toast of the fixed prefix plus the message, which a
 * null response renders as "null".
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.BusinessResponse
import com.evmedex.im.model.network.JPushPhoneData

fun jiPushAuthFailed(activity: LoginActivity, response: BusinessResponse<JPushPhoneData>?) {
    activity.hideLoginLoading()
    activity.showToast("认证失败：${response?.message}")
}
