/*
 * Fetches the system AlarmManager from the held context; it serves as the lazy initializer for
 * AlarmJobManager.alarmManager.
 */
package com.fenlenor.job

import android.app.AlarmManager
import android.content.Context
import com.fenlenor.util.ContextHolder

internal object AlarmManagerProvider : () -> AlarmManager {

    override fun invoke(): AlarmManager {
        return ContextHolder.get().getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
}
