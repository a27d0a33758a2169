/*
 * Forwards the protocol data straight to the activity's privacy dialog, with no check of its own.
 */
package com.evmedex.im.view

import com.evmedex.im.model.network.UserProtocolData

fun showPrivacyAfterCheck(activity: LoginActivity, data: UserProtocolData) {
    activity.showPrivacyDialog(data)
}
