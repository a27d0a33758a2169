/*
 * Listens for call-state changes on Android 12 and later and passes each one on as the matching
 * PhoneState name through setPhoneSate; one lazily created instance is shared.
 */
package com.evmedex.im.helper

import android.os.Build
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi

/**
 * 电话状态的封装
 */
@RequiresApi(Build.VERSION_CODES.S)
internal class MyTelephonyCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {

    override fun onCallStateChanged(state: Int) {
        // Any other state code falls through and is ignored.
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> setPhoneSate(PhoneState.IDLE.name)

            TelephonyManager.CALL_STATE_RINGING -> setPhoneSate(PhoneState.RINGING.name)

            TelephonyManager.CALL_STATE_OFFHOOK -> setPhoneSate(PhoneState.OFFHOOK.name)
        }
    }

    companion object {
        val instance by lazy { MyTelephonyCallback() }
    }
}
