/*
 * Runs a captcha login as one suspend step: checks the phone's device binding, logs in, creates a
 * voucher with the stored agreement and policy versions, saves the device, then stores the session
 * fields and moves on. Each refusing response code hides the loading state and returns early.
 */
package com.evmedex.im.view

import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.RequestBody

internal suspend fun CoroutineScope.loginWithCaptcha(
    activity: LoginActivity,
    phone: String,
    body: RequestBody
) {
    val verifyDeviceResponse = AppRepository.verifyDevice(phone)
    // Code -1 shows the unbind dialog only when SP.isCustomizedPhone() is false; with it true, the
    // same code falls through to the toast below.
    if (verifyDeviceResponse?.code == -1 && SP.isCustomizedPhone().not()) {
        activity.hideLoginLoading()
        activity.showUnBindDialog(verifyDeviceResponse.message ?: phone)
        return
    }

    // Because && binds tighter than ||, this reads as -2, or -1 with a customized phone.
    if (verifyDeviceResponse?.code == -2 || verifyDeviceResponse?.code == -1 && SP.isCustomizedPhone()) {
        activity.hideLoginLoading()
        activity.showToast(verifyDeviceResponse.errorMsg ?: phone)
        return
    }

    val response = AppRepository.loginByCaptcha(body)
    if (response?.code != 0) {
        activity.hideLoginLoading()
        // Only the failure display is launched on Dispatchers.Main.
        launch(Dispatchers.Main) {
            activity.showLoginFailure(response)
        }
    } else {
        //createVoucher
        AppRepository.createVoucher(
            response?.data?.userVO?.phone ?: "",
            SP.getValue("agreementVersion", ""),
            SP.getValue("policyVersion", "")
        )

        val saveDeviceResponse =
            AppRepository.saveDevice(response?.data?.userVO?.phone ?: "")
        // Returning here skips every SP write, though the voucher was already created.
        if (saveDeviceResponse?.code == -1) {
            activity.hideLoginLoading()
            activity.showToast(saveDeviceResponse.message ?: "当前设备已绑定")
            return
        }

        SP.putValue("lastUser_token", response?.data?.accessToken ?: "")
        SP.putValue("phone", response?.data?.userVO?.phone ?: "")
        SP.putValue("lastUser_name", response?.data?.userVO?.userName ?: "")
        SP.putValue("lastUser_workCode", response?.data?.userVO?.workCode ?: "")
        activity.goToNextView()
    }
}
