/*
 * Toasts the response message unless the response code is 0.
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.BusinessResponse

/**
 * 校验手机号注册结果并弹出提示。
 */
private fun LoginActivity.showExistCheckResult(response: BusinessResponse<Any>?) {
    // A null response is also treated as failure.
    if (!(response?.code == 0)) showToast(response?.message)
}
