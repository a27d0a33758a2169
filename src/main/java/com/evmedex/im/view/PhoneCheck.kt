/*
 * Checks whether a phone's user exists, then fetches its tenant list. Both repository calls run
 * one after the other in the caller's coroutine, and each result is handed to the main thread.
 */
package com.evmedex.im.view

import com.evmedex.im.model.repository.AppRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.checkPhoneNumber(activity: LoginActivity, phone: String) {
    val isExistResponse = AppRepository.isExistUser(phone)
    // Not awaited, so the tenant fetch starts at once.
    launch(Dispatchers.Main) {
        activity.showIsExistResult(isExistResponse)
    }

    val tenantListResponse = AppRepository.getTenantListByPhone(phone, null)
    // Tenant handling runs in its own coroutine on the main thread
    launch(Dispatchers.Main) {
        handleTenantList(activity, phone, tenantListResponse)
    }
}
