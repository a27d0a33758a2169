package com.fenlenor.utils

import com.fenlenor.log.Logger

/**
 * 日志：交给 [Logger] 打印，null 打印为 "null"
 */
object LogUtils {

    fun e(vararg contents: Any?) {
        Logger.e(*contents.map { it ?: "null" }.toTypedArray())
    }
}
