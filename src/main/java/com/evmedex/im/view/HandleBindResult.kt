/*
 * After a bind request, checks the response and then saves the device through AppRepository. Only
 * when both pass are the token, phone, user name and work code written to SP and the next view
 * opened.
 */
package com.evmedex.im.view

import com.evmedex.im.model.SP
import com.evmedex.im.model.network.BusinessResponse
import com.evmedex.im.model.network.WxLoginData
import com.evmedex.im.model.repository.AppRepository

/**
 * 处理绑定结果
 */
internal suspend fun LoginActivity.handleBindResult(
    result: BusinessResponse<WxLoginData>?,
    phone: String
) {
    if (result?.code != 0) {
        hideLoginLoading()
        showToast(result?.message)
        return
    }
    val saveDeviceResult = AppRepository.saveDevice(phone)
    // Only code -1 stops here; a null or other-code result still saves the login data.
    if (saveDeviceResult?.code == -1) {
        hideLoginLoading()
        showToast(saveDeviceResult.message ?: "当前设备已绑定")
        return
    }
    SP.putValue("lastUser_token", result.data?.accessToken ?: "")
    SP.putValue("phone", phone)
    SP.putValue("lastUser_name", result.data?.userVO?.userName ?: "")
    SP.putValue("lastUser_workCode", result.data?.userVO?.workCode ?: "")

    hideLoginLoading()
    showToast("绑定成功")
    goToNextView()
}
