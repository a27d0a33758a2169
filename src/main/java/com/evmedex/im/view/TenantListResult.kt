/*
 * Handles a tenant-list response during login. On failure it hides the loading state and toasts.
 * With exactly one tenant, it stores that tenant's platform code and requests a verification code.
 * Otherwise it has the user pick a tenant first. Send results are shown on the main thread.
 */
package com.evmedex.im.view

import com.evmedex.im.model.SP
import com.evmedex.im.model.network.BusinessResponse
import com.evmedex.im.model.network.TenantListData
import com.evmedex.im.model.repository.AppRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.handleTenantList(
    activity: LoginActivity,
    phone: String,
    tenantList: BusinessResponse<List<TenantListData>>?
) {
    if (tenantList?.code != 0) {
        activity.hideLoginLoading()
        activity.showToast(tenantList?.message)
        return
    }

    // Missing data becomes an empty list, and zero tenants take the dialog branch.
    val tenants = tenantList.data.orEmpty()
    if (tenants.size == 1) {
        val pcode = tenants[0].platformCode
        // A null platform code is stored as an empty string.
        SP.putValue("platformCode", pcode ?: "")
        val sendCodeResponse = AppRepository.sendVerifyCode(phone, 0)
        launch(Dispatchers.Main) {
            activity.showSendCodeResult(sendCodeResponse)
        }
    } else {
        val selectedPcode = activity.showTenantListDialog(tenants)
        // A null or empty selection ends with a toast and no code request.
        if (selectedPcode.isNullOrEmpty()) {
            activity.showToast("请选择租户")
            return
        }
        val sendCodeResponse = AppRepository.sendVerifyCode(phone, 0)
        launch(Dispatchers.Main) {
            activity.showSendCodeResultPlain(sendCodeResponse)
        }
    }
}
