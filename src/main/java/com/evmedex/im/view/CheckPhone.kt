/*
 * Checks a phone number during login. It first fetches whether the user exists and shows that
 * result on the main thread without waiting. It then checks the device binding and stops on code
 * -1 or -2. Otherwise it fetches the tenant list and passes it to checkTenantList on the main
 * dispatcher.
 */
package com.evmedex.im.view

import androidx.appcompat.app.AlertDialog
import com.evmedex.im.databinding.DialogPhoneVerifyBinding
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun LoginActivity.checkPhone(
    scope: CoroutineScope,
    phone: String,
    context: LoginActivity,
    alertDialog: AlertDialog,
    dialogBinding: DialogPhoneVerifyBinding
) {
    val existUserResult = AppRepository.isExistUser(phone)
    scope.launch(Dispatchers.Main) {
        showIsExistResult(existUserResult)
    }

    // 2. 判断用户是否绑定
    val verifyDeviceResult = AppRepository.verifyDevice(phone)
    // Code -1 on a non-customized phone offers the unbind dialog, while -1 on a customized phone
    // or -2 only toasts errorMsg; a null result matches neither branch and goes on to the tenant
    // lookup.
    if (verifyDeviceResult?.code == -1 && !SP.isCustomizedPhone()) {
        hideLoginLoading()
        showUnBindDialog(phone)
        return
    } else if (verifyDeviceResult?.code == -2 || (verifyDeviceResult?.code == -1 && SP.isCustomizedPhone())) {
        hideLoginLoading()
        showToast(verifyDeviceResult.errorMsg ?: "")
        return
    }

    // 3. 根据手机号获取租户列表
    val tenantListResult = AppRepository.getTenantListByPhone(phone, null)
    scope.launch(Dispatchers.Main) {
        // The launched coroutine passes its own scope, so the UI posts that checkTenantList
        // launches become its children.
        checkTenantList(this, tenantListResult, phone, context, alertDialog, dialogBinding)
    }
}
