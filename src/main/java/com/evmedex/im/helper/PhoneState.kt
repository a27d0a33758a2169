/*
 * Call states whose names MyTelephonyCallback passes on.
 */
package com.evmedex.im.helper

/**
 * 通话状态
 */
internal enum class PhoneState {
    IDLE,
    RINGING,
    OFFHOOK
}
