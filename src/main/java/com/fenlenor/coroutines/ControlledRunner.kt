package com.fenlenor.coroutines

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs one task at a time: a call made while a task runs waits for that task and shares its result.
 */
class ControlledRunner<T> {
    private val mutex = Mutex()
    private var activeTask: Deferred<T>? = null

    /**
     * Joins the task that is running, or runs [block] when none is; the block's result (or failure) goes
     * to every caller that joined it.
     */
    suspend fun joinPreviousOrRun(block: suspend () -> T): T = coroutineScope {
        val task = mutex.withLock {
            activeTask?.takeIf { it.isActive } ?: async { block() }.also { activeTask = it }
        }
        task.await()
    }
}
