package com.fenlenor.log

/**
 * [allowLevel]日志级别大于等于输入的[level]，即日志是被允许的（低级别会被高级别的日志覆盖）
 */
internal val isLevelAllow = { level: Int, allowLevel: Int -> allowLevel >= level }
