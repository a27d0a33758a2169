/*
 * Runs a batch of command lines through one sh or su process by writing them to its stdin, then
 * collects stdout, stderr and the exit code into a ShellResult.
 */
package com.fenlenor.util

import java.io.BufferedReader
import java.io.OutputStream

object Shell {
    private val CMD_SU = "su"
    private val CMD_SH = "sh"
    private val CMD_EXIT = "exit\n".toByteArray()
    private val CMD_LINE_END = "\n".toByteArray()

    fun exec(
        cmds: Array<String>,
        isRoot: Boolean = false,
        isNeedResult: Boolean = true
    ): ShellResult {
        // An empty array returns code -1 without starting any process.
        if (cmds.isNullOrEmpty()) {
            return ShellResult(-1, "", "")
        }
        //执行命令
        val process = Runtime.getRuntime().exec(if (isRoot) CMD_SU else CMD_SH)
        // Each command is written with a trailing newline, and the final exit makes the shell
        // terminate; use closes stdin afterwards.
        process.outputStream.use { os: OutputStream ->
            for (cmd in cmds) {
                os.write(cmd.toByteArray())
                os.write(CMD_LINE_END)
                os.flush()
            }
            os.write(CMD_EXIT)
            os.flush()
        }
        var errorText = ""
        // Stderr is drained on its own thread while stdout is read here, so neither pipe fills up
        // and stalls the child.
        val errorReader = Thread {
            errorText =
                BufferedReader(process.errorStream.reader()).use { it.readLines().joinToString(System.lineSeparator()) }
        }
        errorReader.start()
        val outputText =
            BufferedReader(process.inputStream.reader()).use {
                it.readLines().joinToString(System.lineSeparator())
            }
        // Joining before use guarantees errorText holds the thread's result.
        errorReader.join()
        //等待命令结束
        val code = process.waitFor()
        process.destroy()
        var successMsg = ""
        var errorMsg = ""
        // With isNeedResult false, output is still read but discarded, leaving only the code.
        if (isNeedResult) {
            //执行结果
            successMsg = outputText
            errorMsg = errorText
        }
        return ShellResult(code, successMsg, errorMsg)
    }


}
