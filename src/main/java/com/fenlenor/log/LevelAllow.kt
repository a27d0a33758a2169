package com.fenlenor.log

/**
 * [level]日志级别大于等于输入的[minLevel]，即日志是被允许的（低级别会被高级别的日志覆盖）
 */
internal val isLevelAllow = { minLevel: Int, level: Int -> level >= minLevel }
