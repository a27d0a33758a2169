/*
 * Suspends on the repository call for the advertisement response with argument 0, returning it
 * unchanged to the caller.
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.AdvertisementData
import com.evmedex.im.model.network.BusinessResponse
import com.evmedex.im.model.repository.AppRepository

suspend fun fetchAdvertisement(): BusinessResponse<AdvertisementData> {
    return AppRepository.getAdvertisement(0)
}
