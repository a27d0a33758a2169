/*
 * Lets any CharSequence show itself through ToastHelper.show, using the same default duration.
 */
@file:JvmName("ToastHelperKt")

package com.fenlenor.android.helper

import android.widget.Toast

/**
 * toast 消息
 */
fun CharSequence.toast(duration: Int = Toast.LENGTH_SHORT) {
    ToastHelper.show(this, duration)
}
