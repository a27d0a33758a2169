/*
 * Printer functions that share one (level, tag, messages) signature: a no-op, a logcat writer and
 * file writers that pick their target file on each call. combineLogPrinter sends one call to
 * several printers in argument order.
 */
package com.fenlenor.log

import android.util.Log
import com.fenlenor.extensions.toDate
import com.fenlenor.functional.partiallyFirst
import com.fenlenor.util.ContextHolder
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * The tag is ignored. The file goes under the external cache log folder and is named from the
 * level name and the current time.
 */
val filePrinter: (Int, String, Array<String>) -> Unit = createFilePrinter { level, _ ->
    val path = ContextHolder.get().externalCacheDir
    val timeStr = System.currentTimeMillis().toDate()
    File(path, "/log/${levelToName(level)}_${timeStr}.log")
}

fun noLogPrinter(level: Int, tag: String, msg: Array<String>) {

}

/**
 * Each array element becomes its own logcat entry with the same level and tag.
 */
fun logcatPrinter(level: Int, tag: String, msg: Array<String>) {
    msg.forEach { Log::println.partiallyFirst(level).partiallyFirst(tag)(it) }
}

/**
 * Appends UTF-8 text after creating the parent folders and the file. A newline follows each
 * message unless it already ends with the line separator, and any exception drops the whole call
 * without notice.
 */
fun createFilePrinter(createLogFile: (Int, String) -> File): (Int, String, Array<String>) -> Unit =
    { level, tag, msg ->
        try {
            val file = createLogFile(level, tag)
            file.parentFile?.mkdirs()
            if (!file.exists()) {
                file.createNewFile()
            }
            FileOutputStream(file, true).use { fout ->
                OutputStreamWriter(fout, Charsets.UTF_8).buffered().use { writer ->
                    msg.forEach {
                        writer.write(it)
                        if (!it.endsWith(System.lineSeparator())) {
                            writer.newLine()
                        }
                    }
                    writer.flush()
                }
                fout.flush()
            }
        } catch (e: Exception) { }
    }

fun combineLogPrinter(vararg printers: (Int, String, Array<String>) -> Unit): (Int, String, Array<String>) -> Unit {
    // A single printer is returned unwrapped, and with no printers the result does nothing.
    if (printers.size == 1) {
        return printers[0]
    }
    return { level, tag, msg ->
        printers.forEach {
            it(level, tag, msg)
        }
    }
}
