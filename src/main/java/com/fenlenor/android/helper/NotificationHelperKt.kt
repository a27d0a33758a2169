/*
 * Lets a Notification post itself by ID through NotificationHelper.notifyCompat.
 */
package com.fenlenor.android.helper

import android.app.Notification

suspend fun Notification.notify(id: Int) = NotificationHelper.notifyCompat(id, this)
