/*
 * Converts legacy phone-state broadcasts into a state name and forwards it to every entry in
 * WebHelper.webHelpers, as a JavaScript call to window.onPhoneSateChange.
 */
package com.evmedex.im.helper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.evmedex.im.view.web.WebHelper
import com.fenlenor.utils.LogUtils

internal class PhoneStateReceiver:BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Only ACTION_PHONE_STATE_CHANGED passes this check. A null intent or any other action
        // ends processing.
        intent?.action.takeIf { it == TelephonyManager.ACTION_PHONE_STATE_CHANGED }?.let {
            val state =  intent?.getStringExtra(TelephonyManager.EXTRA_STATE)
            LogUtils.e("state", state)
            // The constant is on the left of each comparison, so a missing EXTRA_STATE (null)
            // matches no branch and nothing is forwarded.
            if (TelephonyManager.EXTRA_STATE_RINGING == state) {
                //来电
                setPhoneSate(PhoneState.RINGING.name)
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK == state) {
                //接通
                setPhoneSate(PhoneState.OFFHOOK.name)
            } else if (TelephonyManager.EXTRA_STATE_IDLE == state) {
                //挂断
                setPhoneSate(PhoneState.IDLE.name)
            }
        }
    }
}

/**
 * The state is placed inside a double-quoted JS string. For example, RINGING produces
 * window.onPhoneSateChange("RINGING"); on each helper.
 */
internal fun setPhoneSate(state:String) {
    LogUtils.e("setPhoneSate", state)
    WebHelper.webHelpers.forEach { webHelper->
        webHelper.runJsCode("window.onPhoneSateChange(\"$state\");")
    }
}
