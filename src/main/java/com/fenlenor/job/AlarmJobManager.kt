/*
 * Holds shared state for alarm-triggered jobs: pending jobs keyed by id, a lazily built receiver
 * that runs the stored job through JobRunner, an action string, a single-thread executor and a
 * lazy AlarmManager.
 */
package com.fenlenor.job

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.LongSparseArray
import jobs.JobRunner
import util.RandomUtil
import java.util.concurrent.Executors

internal object AlarmJobManager {

    private val alarmManager by lazy(AlarmManagerProvider)

    private val broadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // A null intent or a missing extra both give -1L, and ids that are not in
                // pendingJobs are ignored.
                val jobId = intent?.getLongExtra("jobId", -1L) ?: -1L
                if (pendingJobs.indexOfKey(jobId) >= 0) {
                    JobRunner.run(pendingJobs.get(jobId))
                }
            }
        }
    }

    val jobAction = javaClass.name + ":" + RandomUtil.randomString(5)

    val pendingIntentFactory = PendingIntentFactory

    val executor = Executors.newSingleThreadExecutor()

    val pendingJobs = LongSparseArray<Any>()

}
