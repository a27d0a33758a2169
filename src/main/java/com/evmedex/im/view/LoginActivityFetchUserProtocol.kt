/*
 * Suspends on the repository protocol call with 0 and "2"; only that string differs from the
 * privacy fetch.
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.BusinessResponse
import com.evmedex.im.model.network.UserProtocolData
import com.evmedex.im.model.repository.AppRepository

suspend fun fetchUserProtocol(): BusinessResponse<UserProtocolData> {
    return AppRepository.getUserProtocol(0, "2")
}
