/*
 * Suspends on the repository protocol call with 0 and "1", returning its response unchanged,
 * unlike the user-protocol fetch's "2".
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.BusinessResponse
import com.evmedex.im.model.network.UserProtocolData
import com.evmedex.im.model.repository.AppRepository

suspend fun fetchPrivacyProtocol(): BusinessResponse<UserProtocolData> {
    return AppRepository.getUserProtocol(0, "1")
}
