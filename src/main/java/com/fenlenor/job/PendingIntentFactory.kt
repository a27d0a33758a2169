package com.fenlenor.job

import android.app.PendingIntent
import android.content.Intent
import util.AppHolder

internal object PendingIntentFactory : (Long) -> PendingIntent {

    override fun invoke(jobId: Long): PendingIntent {
        val intent = Intent(AlarmJobManager.jobAction)
        intent.putExtra("jobId", jobId)
        // Request code is always 0 and extras don't tell PendingIntents apart, so each call
        // cancels the previous one for this action.
        return PendingIntent.getBroadcast(AppHolder.application(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

}
