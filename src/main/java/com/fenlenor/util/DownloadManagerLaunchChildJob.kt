/*
 * Runs the child-job download block in a new coroutine on the IO dispatcher and returns its Job,
 * so each download can be awaited or cancelled.
 */
package com.fenlenor.util

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal inline fun CoroutineScope.launchChildJob(
    url: String,
    repeatCount: AtomicInteger,
    crossinline callback: suspend (ResultInfo<File>) -> Unit,
    index: Int
) = this.launch(Dispatchers.IO) {
    downloadChildJobBlock(url, repeatCount, callback, index)
}
