/*
 * Stores the policy checkbox state and fills in a device ID when none is saved yet.
 */
package com.evmedex.im.view

import com.evmedex.im.helper.DeviceIdentifier
import com.evmedex.im.model.SP

/**
 * 保存用户政策选择状态。
 */
internal fun LoginActivity.savePolicyChoice(checked: Boolean) {
    SP.putValue("policyAgreed", checked)
    // Checked first so that an ID that is already stored is never replaced.
    if (SP.deviceIMEI().isEmpty()) {
        SP.putValue("deviceIMEI", DeviceIdentifier.getBestDeviceId(this))
    }
}
