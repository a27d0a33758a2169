/*
 * Runs a one-tap phone login. It turns a login token into a phone number, checks whether the user
 * exists, picks a tenant, verifies the device, logs in by phone, records a voucher and binds the
 * device, then saves session values in SP and moves on. Repository calls run in the caller's
 * coroutine. The token failure handler and the existence check are posted to the main dispatcher
 * without waiting. Most failures hide the loading state, show a toast or dialog and return early,
 * so each step runs only after the earlier checks pass.
 */
package com.evmedex.im.view

import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * JiPush 一键登录流程。
 *
 * 注意：仍需要回到 Activity 调用 [LoginActivity.showTenantListDialog]、
 * [LoginActivity.showUnBindDialog]、[LoginActivity.goToNextView] 等 UI/导航操作。
 */
internal suspend fun jiPushLoginFlow(
    scope: CoroutineScope,
    activity: LoginActivity,
    loginToken: String
) {
    val responseData = AppRepository.getJPushPhone(loginToken)
    // A null response or any nonzero code ends the flow here.
    if (responseData == null || responseData.code != 0) {
        scope.launch(Dispatchers.Main) {
            jiPushAuthFailed(activity, responseData)
        }
        return
    }

    try {
        // A missing phone becomes an empty string, and that empty string still goes to every later
        // repository call.
        val phone = responseData.data?.phone ?: ""

        val userExistsData = AppRepository.isExistUser(phone)
        // The existence result is handled on Main while this flow goes straight on to the tenant
        // lookup.
        scope.launch(Dispatchers.Main) {
            jiPushExistCheck(userExistsData, activity)
        }

        // This call gets the possibly-null phone, not the defaulted one.
        val tenantListData = AppRepository.getTenantListByPhone(responseData.data?.phone, null)
        val loginRequestBody = JSONObject().apply {
            put("loginType", "PHONE_LOGIN")
            put("loginKey", phone)
        }.toString()
            .toRequestBody("application/json;charset=UTF-8".toMediaType())

        // 只有一个租户时直接使用，否则让用户选择
        val tenantList = tenantListData?.data
        if (tenantList != null && tenantList.size == 1) {
            SP.putValue("platformCode", tenantList[0].platformCode)
        } else {
            // A null or multi-entry list opens the dialog, and a null list is shown as an empty
            // one; a null or empty choice stops the login.
            val selectedTenantCode = activity.showTenantListDialog(tenantList ?: emptyList())
            if (selectedTenantCode.isNullOrEmpty()) {
                activity.hideLoginLoading()
                activity.showToast("请选择租户")
                return
            }
        }

        // -1 且非定制机时引导解绑，其余失败情况提示错误信息
        val verifyData = AppRepository.verifyDevice(phone)
        // Code -1 on an ordinary phone offers unbinding. Code -2, or -1 on a customized phone,
        // shows the server's errorMsg. A null result or any other code continues.
        if (verifyData != null && verifyData.code == -1 && !SP.isCustomizedPhone()) {
            activity.hideLoginLoading()
            activity.showUnBindDialog(responseData.data?.phone)
            return
        } else if ((verifyData != null && verifyData.code == -2) ||
            (verifyData != null && verifyData.code == -1 && SP.isCustomizedPhone())
        ) {
            activity.hideLoginLoading()
            activity.showToast(verifyData.errorMsg ?: "")
            return
        }

        val passwordLoginData = AppRepository.loginByPassword(loginRequestBody)
        if (passwordLoginData == null || passwordLoginData.code != 0) {
            activity.hideLoginLoading()
            activity.showToast("登录失败：${passwordLoginData?.message}")
            return
        }

        val agreementVersion = SP.getValue("agreementVersion", "")
        val policyVersion = SP.getValue("policyVersion", "")
        // The voucher result is not checked.
        AppRepository.createVoucher(phone, agreementVersion, policyVersion)

        val bindData = AppRepository.saveDevice(phone)
        // Only code -1 stops here; a null result or any other code continues.
        if (bindData != null && bindData.code == -1) {
            activity.hideLoginLoading()
            activity.showToast(bindData.message ?: "当前设备已绑定")
            return
        }

        val userData = passwordLoginData.data
        // Missing fields are stored as empty strings.
        SP.putValue("lastUser_token", userData?.accessToken ?: "")
        SP.putValue("phone", userData?.userVO?.phone ?: "")
        SP.putValue("lastUser_name", userData?.userVO?.userName ?: "")
        SP.putValue("lastUser_workCode", userData?.userVO?.workCode ?: "")

        activity.goToNextView()
    } catch (e: Exception) {
        // Cancellation is rethrown so it propagates instead of being shown as a login failure.
        if (e is CancellationException) throw e
        activity.hideLoginLoading()
        activity.showToast("登录失败：" + (e.message ?: ""))
        e.printStackTrace()
    }
}
