package com.fenlenor.log

// 2 到 6 依次为 Verbose、Debug、Info、Warn、Error，其余为 Assert
internal val levelToName = { level: Int ->
    when (level) {
        // Any other value, including 7 or negatives, is named Assert.
        2 -> "Verbose"
        3 -> "Debug"
        4 -> "Info"
        5 -> "Warn"
        6 -> "Error"
        else -> "Assert"
    }
}
