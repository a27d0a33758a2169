/*
 * Handles the tenant-list response after a phone check. A null or non-zero response ends with a
 * toast. Exactly one tenant has its platformCode saved to SP before a verification code is sent.
 * Any other count, such as 0, 3 or a null list counted as 0, goes through a tenant selection
 * dialog first. Each code request runs in the caller's coroutine, and its result is shown through
 * a main-dispatcher launch.
 */
package com.evmedex.im.view

import androidx.appcompat.app.AlertDialog
import com.evmedex.im.databinding.DialogPhoneVerifyBinding
import com.evmedex.im.model.SP
import com.evmedex.im.model.network.BusinessResponse
import com.evmedex.im.model.network.TenantListData
import com.evmedex.im.model.repository.AppRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun LoginActivity.checkTenantList(
    scope: CoroutineScope,
    result: BusinessResponse<List<TenantListData>>?,
    phone: String,
    context: LoginActivity,
    alertDialog: AlertDialog,
    dialogBinding: DialogPhoneVerifyBinding
) {
    // A null result has a null code, which is not 0, so it also stops here.
    if (result?.code != 0) {
        hideLoginLoading()
        showToast(result?.message)
        return
    }

    // 租户大于1个或者小于1个的情况，都需要选择租户
    if ((result.data?.size ?: 0) != 1) {
        // 显示选择租户对话框

        val selectedPlatformCode = showTenantListDialog(result.data ?: emptyList())
        // A null or empty selectedPlatformCode means no tenant was chosen, so the whole phone dialog closes.
        if (selectedPlatformCode.isNullOrEmpty()) {
            alertDialog.dismiss()
            return
        }

        // 获取验证码
        val retryCodeResult = AppRepository.sendVerifyCode(phone, 0)
        // This path reports through showVerifyCodeRetryResult, and this function does not store
        // the selected platformCode.
        scope.launch(Dispatchers.Main) {
            showVerifyCodeRetryResult(retryCodeResult, dialogBinding)
        }
        return
    }

    // 只有一个租户时，直接使用平台代码获取验证码
    val platformCode = result.data?.get(0)?.platformCode ?: ""
    SP.putValue("platformCode", platformCode)
    // 获取验证码
    val sendVerifyCodeResult = AppRepository.sendVerifyCode(phone, 0)
    scope.launch(Dispatchers.Main) {
        showVerifyCodeResult(sendVerifyCodeResult, dialogBinding)
    }
}
