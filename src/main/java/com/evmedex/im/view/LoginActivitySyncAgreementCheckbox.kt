/*
 * Overwrites the checkbox's current state, including any tap, whenever this is called.
 */
package com.evmedex.im.view

import com.evmedex.im.model.SP

fun syncAgreementCheckbox(activity: LoginActivity) {
    // 协议勾选状态跟随 SP
    activity.binding.includeAgreement.cbAgreement.isChecked = SP.agreed()
}
