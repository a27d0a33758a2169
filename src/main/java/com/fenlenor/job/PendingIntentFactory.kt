package com.fenlenor.job

import android.app.PendingIntent
import android.content.Intent
import util.AppHolder

internal object PendingIntentFactory : (Long) -> PendingIntent {

    override fun invoke(jobId: Long): PendingIntent {
        val intent = Intent(AlarmJobManager.jobAction)
        intent.putExtra("jobId", jobId)
        // Extras don't tell PendingIntents apart, so the request code is derived from the job id;
        // each call cancels only the previous one for the same job.
        return PendingIntent.getBroadcast(AppHolder.application(), jobId.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

}
