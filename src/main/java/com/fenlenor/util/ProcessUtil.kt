package com.fenlenor.util

import android.app.Application
import android.os.Build
import android.os.Process
import java.io.File

/**
 * 当前进程的名称与 pid
 */
object ProcessUtil {

    val pid: Int
        get() = Process.myPid()

    val processName: String by lazy {
        val name: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
        else runCatching { File("/proc/self/cmdline").readText().substringBefore('\u0000').trim() }.getOrNull()
        name?.takeIf { it.isNotEmpty() } ?: ContextHolder.get().packageName
    }
}
