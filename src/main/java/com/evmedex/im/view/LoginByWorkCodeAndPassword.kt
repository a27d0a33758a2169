/*
 * Logs in by work code and password through a fixed chain of repository calls: device check,
 * tenant lookup, password login, voucher creation and device save. It then stores the user locally
 * and moves on. Each failing step hides the login loading indicator and shows a toast or dialog
 * before returning, so no exit leaves it showing.
 */
package com.evmedex.im.view

import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun LoginActivity.loginByWorkCodeAndPassword(workCode: String ,
                                                      password: String) {
    val verifyResponse = AppRepository.verifyDevice(workCode, 1)
    // Code -1 stops here only on non-customized phones, which get the unbind dialog; customized
    // phones fall through to the next check.
    if (verifyResponse?.code == -1) {
        if (!SP.isCustomizedPhone()) {
            hideLoginLoading()
            showUnBindDialog(verifyResponse.message ?: workCode, 1)
            return
        }
    }

    // Code -2, or -1 on a customized phone, ends the login with errorMsg, or with the work code
    // when errorMsg is null.
    if (verifyResponse?.code == -2 || (verifyResponse?.code == -1 && SP.isCustomizedPhone())) {
        hideLoginLoading()
        showToast(verifyResponse.errorMsg ?: workCode)
        return
    }

    // A null response also counts as failure here.
    val response = AppRepository.getTenantListByPhone(null, workCode)
    if (response?.code != 0) {
        hideLoginLoading()
        showToast(response?.message)
        return
    }
    val list = response.data
    // Anything other than exactly one tenant asks the user to pick one. The pick is only checked
    // for emptiness and leads to the same request body as the single-tenant branch.
    val loginResponse = if (list?.size != 1) {
        val selectItem = showTenantListDialog(list ?: listOf())
        if (selectItem.isNullOrEmpty()) {
            hideLoginLoading()
            showToast("请选择租户")
            return
        }

        val jsonObject = JSONObject()
        jsonObject.put("loginType", "WORK_CODE_LOGIN")
        jsonObject.put("loginKey", workCode)
        jsonObject.put("password", password)
        val body: RequestBody =
            jsonObject.toString().toRequestBody("application/json;charset=UTF-8".toMediaType())

        AppRepository.loginByPassword(body)
    } else {
        // The single tenant's platformCode, or an empty string, is saved before login.
        if (list[0].platformCode != null) {
            SP.putValue("platformCode", list[0].platformCode ?: "")

        } else {
            SP.putValue("platformCode", "")
        }
        val jsonObject = JSONObject()
        jsonObject.put("loginType", "WORK_CODE_LOGIN")
        jsonObject.put("loginKey", workCode)
        jsonObject.put("password", password)
        val body: RequestBody =
            jsonObject.toString().toRequestBody("application/json;charset=UTF-8".toMediaType())

        AppRepository.loginByPassword(body)
    }

    if (loginResponse?.code != 0) {
        hideLoginLoading()
        showToast("登录失败：" + loginResponse?.message)
        return
    }
    val bean = loginResponse.data
    val phone = bean?.userVO?.phone ?: ""


    val version = SP.getValue("agreementVersion", "")
    val privacyVersion = SP.getValue("policyVersion", "")

    AppRepository.createVoucher(phone, version, privacyVersion)
    val devResponse = AppRepository.saveDevice(phone)
    // Code -1 aborts before any user data is stored.
    if (devResponse?.code == -1){
        hideLoginLoading()
        showToast(devResponse.message ?: "当前设备已绑定")
        return
    }
    // Missing fields are stored as empty strings.
    SP.putValue("lastUser_token", bean?.accessToken ?: "")
    SP.putValue("phone", phone)
    SP.putValue("lastUser_name", bean?.userVO?.userName ?: "")
    SP.putValue("lastUser_workCode", bean?.userVO?.workCode ?: "")

    goToNextView()
}
