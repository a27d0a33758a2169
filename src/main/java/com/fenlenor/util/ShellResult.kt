package com.fenlenor.util

/**
 * 命令执行的结果
 */
data class ShellResult(
    val code: Int,
    val successMsg: String,
    val errorMsg: String
)
