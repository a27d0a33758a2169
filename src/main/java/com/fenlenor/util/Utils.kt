/*
 * Provides an app-wide coroutine scope for background work, repeating timers, thread switching,
 * toasts, bitmap recycling and exception-absorbing wrappers. Launches go through appScope, whose
 * SupervisorJob keeps one failing child from cancelling the others. timerSync starts timer on the
 * IO dispatcher, and each tick switches to cxt to run block.
 */
package com.fenlenor.util

import android.graphics.Bitmap
import com.fenlenor.android.helper.ToastHelper
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Utils {
    /**
     * Created on first use; cancelling it cancels every coroutine started from appScope, running
     * timers included.
     */
    val appJob:Job by lazy {
        SupervisorJob()
    }

    val appScope:CoroutineScope by lazy {
        CoroutineScope(appJob + Dispatchers.Main)
    }

    /**
     * time is taken as seconds here, but immed stays in milliseconds.
     */
    inline fun timerSync(
        index: Int = 0,
        time: Int = 1,
        immed: Long = 0L,
        cxt: CoroutineContext = Dispatchers.Main,
        noinline block: suspend (Int) -> Unit
    ) = timerSync(index, time.toLong(), immed, SECONDS, cxt, block)

    fun timerSync(
        index: Int = 0,
        time: Long = 1L,
        immed: Long = 0L,
        timeUnit: TimeUnit = SECONDS,
        cxt: CoroutineContext = Dispatchers.Main,
        block: suspend (Int) -> Unit
    ) = appScope.launch(Dispatchers.IO) {
        // The returned Job is the only handle for stopping this endless timer.
        timer(index, time, immed, timeUnit, cxt, block)
    }

    inline suspend fun timer(
        index: Int = 0,
        time: Int = 1,
        immed: Long = 0L,
        cxt: CoroutineContext = Dispatchers.Main,
        noinline block: suspend (Int) -> Unit
    ) = timer(index, time.toLong(), immed, SECONDS, cxt, block)

    /**
     * Runs [block] on [cxt] repeatedly; [immed] is the initial delay in milliseconds,
     * later runs wait [time] in [timeUnit].
     */
    suspend fun timer(
        index: Int = 0,
        time: Long = 1L,
        immed: Long = 0L,
        timeUnit: TimeUnit = SECONDS,
        cxt: CoroutineContext = Dispatchers.Main,
        block: suspend (Int) -> Unit
    ) {
        var current = index
        var wait = immed
        while (true) {
            // A wait of zero or less skips the delay, so with the default immed of 0 the first
            // tick runs at once; immed 500 waits 500 ms first.
            wait.takeIf { wait > 0 }?.run {
                delay(this)
            }
            withContext(cxt) {
                block(current)
            }
            // Repeats with the period converted to milliseconds, e.g. time 2 in SECONDS
            // gives a 2000 ms wait, and index counts 0, 1, 2… It never stops on its own; only
            // cancellation or an exception from block ends it.
            current = current.inc()
            wait = timeUnit.toMillis(time)
        }
    }

    /**
     * 回收
     */
    fun recycle(bitmap: Bitmap?) {
        // A null or already recycled bitmap is ignored, so repeated calls are harmless.
        bitmap?.takeIf { !it.isRecycled }?.recycle()
    }

    fun runOnUiThread(block: suspend () -> Unit) {
        appScope.launch(Dispatchers.Main) {
            block()
        }
    }

    fun runOnIoThread(block: suspend () -> Unit) {
        appScope.launch(Dispatchers.IO) {
            block()
        }
    }

    /**
     * Suspends the caller until the toast call finishes on the main thread, unlike showMsg, which
     * returns at once.
     */
    suspend fun showMsgWithUiThread(msg: String) {
        withContext(Dispatchers.Main) {
            ToastHelper.show(msg)
        }
    }

    fun showMsg(msg: String) {
        appScope.launch(Dispatchers.Main) {
            ToastHelper.show(msg)
        }
    }

    /**
     * Any Throwable from block is printed and replaced by def.
     */
    inline fun <R> runCatching(def: R, block: () -> R): R {
        return try {
            block()
        } catch (e: Throwable) {
            e.printStackTrace()
            def
        }
    }

    /**
     * A null result can mean either a caught failure or a block that returned null.
     */
    inline fun <R> runCatching(block: () -> R): R? {
        return try {
            block()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
