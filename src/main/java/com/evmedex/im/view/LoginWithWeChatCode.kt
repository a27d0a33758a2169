/*
 * Runs a login that starts from a WeChat code: it trades the code for a phone number, finds that
 * phone's tenants, checks the device, then logs in with a JSON phone-login body. On success it
 * records a voucher using the stored agreement and policy versions, saves the device, writes the
 * token and user fields to SP and moves to the next view. Every failure branch hides the loading
 * indicator and shows a dialog or toast, then stops. It must run inside a coroutine, and the given
 * scope posts the dialog for code 1020 and the user-existence handling to the main dispatcher.
 */
package com.evmedex.im.view

import com.evmedex.im.model.SP
import com.evmedex.im.model.network.BusinessResponse
import com.evmedex.im.model.network.TenantListData
import com.evmedex.im.model.network.WxLoginData
import com.evmedex.im.model.repository.AppRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun LoginActivity.loginWithWeChatCode(coroutineScope: CoroutineScope, code: String) {
    try {

        val weChatLoginData = AppRepository.loginWXByCode(code,0)
        showLoginLoading()
        if (weChatLoginData?.code==1020) {
            hideLoginLoading()
            coroutineScope.launch(Dispatchers.Main) { showDialog(weChatLoginData.message) }
        } else if (weChatLoginData?.code == 0) {
            // The phone is the string form of the response data, and every later request is keyed
            // by it.
            val phone = weChatLoginData.data.toString()
            val existResponse = AppRepository.isExistUser(phone)
            // Handle the user-existence result on the main thread while login continues
            coroutineScope.launch(Dispatchers.Main) {
                handleWeChatLoginResult(this@loginWithWeChatCode, existResponse)
            }
            val tenantList = AppRepository.getTenantListByPhone(phone, null)
            val loginJson = JSONObject()
            loginJson.put("loginType", "PHONE_LOGIN")
            loginJson.put("loginKey", phone)
            // The body is built once before the tenant branch, so both login paths send the same
            // request.
            val body: RequestBody = loginJson.toString().toRequestBody(
                "application/json;charset=UTF-8".toMediaType()
            )
            val login: BusinessResponse<WxLoginData>?
            if (tenantList?.data != null && tenantList.data.size == 1) {
                SP.putValue("platformCode",tenantList.data[0].platformCode)
                val checkResponse = AppRepository.verifyDevice(phone)
                // A -1 result opens the unbind dialog only when SP.isCustomizedPhone() is false.
                // Otherwise -1 is handled like -2 below, and any other code, or a null response,
                // goes on to login.
                if (checkResponse?.code==-1 && !SP.isCustomizedPhone()) {
                    hideLoginLoading()
                     showUnBindDialog(phone)
                    return
                }
                if (checkResponse?.code == -2 || (checkResponse?.code == -1 && SP.isCustomizedPhone())) {
                    hideLoginLoading()
                    showToast(checkResponse.errorMsg ?: "")
                    return
                }
                login = AppRepository.loginByPassword(body)

            } else {
                // A null or empty selection aborts with a toast. An empty tenant list still shows
                // the dialog.
                val result = showTenantListDialog(tenantList?.data ?: emptyList())
                if (result != null && result.isNotEmpty()) {
                    val checkResponse = AppRepository.verifyDevice(phone)
                    if (checkResponse?.code==-1 && !SP.isCustomizedPhone()) {
                        hideLoginLoading()
                        showUnBindDialog(phone)
                        return
                    }
                    if (checkResponse?.code == -2 || (checkResponse?.code == -1 && SP.isCustomizedPhone())) {
                        hideLoginLoading()
                        showToast(checkResponse.errorMsg ?: "")
                        return
                    }
                    login = AppRepository.loginByPassword(body)
                } else {
                    hideLoginLoading()
                    showToast("请选择租户")
                    return
                }
            }

            if (login?.code == 0) {
                AppRepository.createVoucher(
                    phone,
                    SP.getValue("agreementVersion",""),
                    SP.getValue("policyVersion","")
                )
                val saveDeviceResponse = AppRepository.saveDevice(phone)
                // A -1 here stops before the token is stored, even though login and the voucher
                // call already succeeded.
                if (saveDeviceResponse?.code == -1) {
                    hideLoginLoading()
                    showToast(saveDeviceResponse.message?: "当前设备已绑定")
                } else {
                    // Missing token or user fields are stored as empty strings.
                    SP.putValue(
                        "lastUser_token",
                        login.data?.accessToken ?: ""
                    )
                    SP.putValue("phone",login.data?.userVO?.phone ?: "")
                    SP.putValue("lastUser_name",login.data?.userVO?.userName ?: "")
                    SP.putValue("lastUser_workCode", login.data?.userVO?.workCode?: "")
                    goToNextView()
                }
            } else {
                hideLoginLoading()
                showToast("登录失败：" + (login?.message ))
            }
        } else {
            hideLoginLoading()
            showToast((weChatLoginData?.message ))
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the caller's coroutine ends normally instead of showing a
        // login-failure toast.
        if (e is CancellationException) throw e
        hideLoginLoading()
            e.printStackTrace()
        showToast("登录失败：" + (e.message ?: ""))
    }
}
