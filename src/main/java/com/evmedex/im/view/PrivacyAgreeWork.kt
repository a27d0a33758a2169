/*
 * Records privacy-policy agreement: clears the firstAgreed flag if it is set, saves the best
 * available device id as deviceIMEI, sets policyAgreed and ticks the agreement checkbox.
 */
package com.evmedex.im.view

import com.evmedex.im.helper.DeviceIdentifier
import com.evmedex.im.model.SP

internal class PrivacyAgreeWork(private val activity: LoginActivity) {
    suspend fun run() {
        if (SP.isFirstAgreed()) {
            SP.putValue("firstAgreed", false)
        }
        SP.putValue("deviceIMEI", DeviceIdentifier.getBestDeviceId(activity))
        SP.putValue("policyAgreed", true)
        activity.binding.includeAgreement.cbAgreement.isChecked = true
    }
}
