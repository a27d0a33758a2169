/*
 * Base for the loader's steps. A subclass chooses how it is scheduled in execute(), and run()
 * checks isAllowExecute(), merges same-named tasks through TaskManager and calls the doWork
 * overload that matches the stored argument. Tasks order by descending priority, then by source
 * type.
 */
package com.fenlenor.image.loader

import com.fenlenor.log.Logger

abstract class Task<T>(protected val params: ImageLoaderParams) : Runnable,
    Comparable<Task<*>> {

    abstract fun getTaskName(): String

    abstract fun execute()

    open fun isAllowExecute(): Boolean {
        return !params.isCancelled && !params.isDestroyed
    }

    open fun doWork(args: T) {
        throw NotImplementedError()
    }

    open fun doWork() {
        throw NotImplementedError()
    }

    override fun compareTo(other: Task<*>): Int {
        // A larger priority sorts first: priorities 5 and 3 give 2, which returns -1. On a tie,
        // RES sorts ahead of other source types and NETWORK behind them.
        val priorityResult = params.priority - other.params.priority
        return if (priorityResult > 0) {
            -1
        } else if (priorityResult < 0) {
            1
        } else if (params.sourceType == other.params.sourceType) {
            0
        } else if (params.sourceType == SourceType.RES) {
            -1
        } else if (params.sourceType == SourceType.NETWORK) {
            1
        } else if (other.params.sourceType == SourceType.RES) {
            1
        } else if (other.params.sourceType == SourceType.NETWORK) {
            -1
        } else {
            0
        }
    }

    override fun run() {
        try {
            if (isAllowExecute()) {
                // True means a task with this name is already running and this one was queued to
                // be re-executed, so it returns without doing any work.
                if (!TaskManager.addTaskCallbackIfNeed(this)) {
                    try {
                    if (isAllowExecute()) {
                        // A Unit argument counts as no argument, so no-argument tasks go to
                        // doWork().
                        if (arg == null || arg == Unit) {
                            doWork()
                        } else {
                            doWork(arg!!)
                        }
                    } else {
                        params.finish()
                    }

                    } finally {
                        // Releases the name even if doWork throws, so the queued tasks still run.
                        TaskManager.taskFinish(getTaskName())
                    }
                }
            } else {
                params.finish()
            }
        } catch (e: Exception) {
            Logger.printThrowable(e, "type = ${params.sourceType}, res = ${params.res}")

            // 出现任何异常都加载错误占位图
            LoadPlaceholderOrErrorDrawableTask(params, false).execute()
        }
    }

    private var arg: T? = null
    fun setArgument(arg: T): Task<T> {
        this.arg = arg
        return this
    }
}
