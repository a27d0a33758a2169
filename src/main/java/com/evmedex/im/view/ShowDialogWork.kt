/*
 * Runs the bind or unbind request for a phone and sends the outcome back to LoginActivity.
 * Repository calls run in the caller's context, and bind and unbind results are delivered through
 * scope.launch on the main dispatcher.
 */
package com.evmedex.im.view

import androidx.appcompat.app.AlertDialog
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ShowDialogWork(
    private val isBind: Boolean,
    private val phone: String,
    private val code: String?,
    private val activity: LoginActivity,
    private val openidOrPhone: String?,
    private val dialog: AlertDialog,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // With isBind set, the device is unbound with the saved deviceIMEI and verifyDevice is
            // not called.
            if (isBind) {
                val unbindResponse = AppRepository.unBindDevice(phone, SP.deviceIMEI(), code)
                scope.launch(Dispatchers.Main) {
                    activity.handleUnbindResult(unbindResponse, dialog)
                }
                return
            }
            val bindCheck = AppRepository.verifyDevice(phone)
            // A null bindCheck fails both code checks, so it falls through to binding.
            if (bindCheck?.code == -1 && !SP.isCustomizedPhone()) {
                activity.hideLoginLoading()
                activity.showUnBindDialog(phone)
                return
            }
            // Code -2, or -1 on a customized phone, ends with a toast of errorMsg.
            if (bindCheck?.code == -2 || (bindCheck?.code == -1 && SP.isCustomizedPhone())) {
                activity.hideLoginLoading()
                activity.showToast(bindCheck?.errorMsg ?: "")
                return
            }
            val bindResponse = AppRepository.openidBindPhone(openidOrPhone, phone, code, 0)
            scope.launch(Dispatchers.Main) {
                activity.handleBindResult(bindResponse, phone)
            }
        } catch (e: Exception) {
            // On any failure the loading indicator is hidden and the stack trace is printed; no
            // message is shown.
            activity.hideLoginLoading()
            e.printStackTrace()
        }
    }
}
