/*
 * Adds an extension that posts a Notification through NotificationUtil.notify.
 */
@file:JvmName("NotificationUtilKt")

package com.fenlenor.util

import android.app.Notification

/**
 * Returns false only when notification permission is missing and not obtained.
 */
suspend fun Notification.notify(id: Int): Boolean = NotificationUtil.notify(id, this)
