/*
 * Logs a user in with phone and password from a coroutine: a device check (skipped for one fixed
 * number), tenant lookup, password login, voucher creation and device binding, in that order. Any
 * failure hides the loading indicator, shows a message and returns early, so session values in SP
 * are written only when every step passes.
 */
package com.evmedex.im.view

import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun LoginActivity.loginWithPhone(phone: String, password: String) {
    // This account skips the device binding checks
    if (phone != "13800000000") {
        val retDevice = AppRepository.verifyDevice(phone)
        // Code -1 on a phone that isn't customized opens the unbind dialog; a null result passes
        // both checks and login goes on.
        if ((retDevice?.code == -1 && !SP.isCustomizedPhone())) {
            hideLoginLoading()
            showUnBindDialog(retDevice?.message ?: phone)
            return
        }

        // Code -2, or -1 on a customized phone, shows errorMsg as a toast instead.
        if ((retDevice?.code == -2 || (retDevice?.code == -1 && SP.isCustomizedPhone()))) {
            hideLoginLoading()
            showToast(retDevice?.errorMsg ?: phone)
            return
        }
    }

    val retTenants = AppRepository.getTenantListByPhone(phone, null)
    if (retTenants == null || retTenants.code != 0) {
        hideLoginLoading()
        showToast(retTenants?.message)
        return
    }

    // Any tenant count other than one, zero included, makes the user pick a tenant; with exactly
    // one, its platformCode is stored before login.
    val ret = if ((retTenants.data?.size ?: 0) != 1) {
        val platformCodeTmp = showTenantListDialog(retTenants.data ?: emptyList())
        // `isEmpty() != false` is true for both a null and an empty pick, so either aborts.
        if (platformCodeTmp?.isEmpty() != false) {
            hideLoginLoading()
            showToast("请选择租户")
            return
        }
        val params = JSONObject().apply {
            put("loginType", "PHONE_LOGIN")
            put("loginKey", phone)
            put("password", password)
        }.toString().toRequestBody("application/json;charset=UTF-8".toMediaType())
        AppRepository.loginByPassword(params)
    } else {
        SP.putValue("platformCode", retTenants.data?.get(0)?.platformCode ?: "")
        val params = JSONObject().apply {
            put("loginType", "PHONE_LOGIN")
            put("loginKey", phone)
            put("password", password)
        }.toString().toRequestBody("application/json;charset=UTF-8".toMediaType())
        AppRepository.loginByPassword(params)
    }

    if (ret == null || ret.code != 0) {
        hideLoginLoading()
        showToast("登录失败：${ret?.message}")
        return
    }

    val phoneUser = ret.data?.userVO?.phone ?: ""

    val agreementVersion = SP.getValue("agreementVersion", "")
    val policyVersion = SP.getValue("policyVersion", "")
    // Its result isn't checked, so login goes on whatever it returns.
    AppRepository.createVoucher(phoneUser, agreementVersion, policyVersion)

    if (phone != "13800000000") {
        val retBind = AppRepository.saveDevice(phoneUser)
        // Only code -1 aborts; a null result goes on.
        if (retBind?.code == -1) {
            hideLoginLoading()
            showToast(retBind?.message ?: "当前设备已绑定")
            return
        }
    }

    SP.putValue("lastUser_token", ret.data?.accessToken ?: "")
    SP.putValue("phone", phoneUser)
    SP.putValue("lastUser_name", ret.data?.userVO?.userName ?: "")
    SP.putValue("lastUser_workCode", ret.data?.userVO?.workCode ?: "")

    goToNextView()
}
