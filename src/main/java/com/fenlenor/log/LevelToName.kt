/*
 * Maps an android.util.Log priority constant to the level name used in log output.
 */
package com.fenlenor.log

import android.util.Log

// 2 到 6 依次为 Verbose、Debug、Info、Warn、Error，其余为 Assert
internal val levelToName = { level: Int ->
    when (level) {
        Log.VERBOSE -> "Verbose"
        Log.DEBUG -> "Debug"
        Log.INFO -> "Info"
        Log.WARN -> "Warn"
        Log.ERROR -> "Error"
        else -> "Assert"
    }
}
