/*
 * Collects log calls from any thread, checks them against a global switch and a level setting, and
 * prints them on one background thread. Every public entry point funnels into printLog, which
 * captures the header and the current stack on the calling thread. It then hands both, with the
 * message items and the chosen filter, format and printer functions, to a LogPrintRunnable on a
 * single-thread executor. The runnable lazily turns the captured stack and the messages into
 * string sections and passes them through messageBoxFormat to the printer. The mutable default
 * properties are read on every call, so changing them affects later calls only.
 */
package com.fenlenor.log

import android.util.Log
import com.fenlenor.extensions.toDateTime
import com.fenlenor.functional.andThen
import com.fenlenor.functional.compose
import com.fenlenor.functional.partiallyLast
import com.fenlenor.util.AppUtil
import com.fenlenor.util.ProcessUtil
import java.util.Formatter
import java.util.concurrent.Executors

object Logger {

    /**
     * A single worker thread prints entries one at a time in the order they were submitted, while
     * the formatting work stays off the caller's thread.
     */
    private val threadPool = Executors.newSingleThreadExecutor()

    /**
     * Starts from AppUtil.debugMode when the object is first used; isPrintLog requires it to be
     * true, together with the level check, before anything is printed.
     */
    var log = AppUtil.debugMode
    var logLevel = Log.VERBOSE
    var defaultTag = "Logger"
    var defaultLogPrinter: Printer = ::logcatPrinter
    var defaultHeader = true
    var defaultMethodCount = 3
    var defaultCallStackDepth = 10
    /**
     * The method filter uses the same function as the call stack filter; the two differ only in
     * the count passed to them, methodCount or callStackDepth.
     */
    var defaultMethodFilter: MethodFilter = ::simpleCallStackFilter
    var defaultCallStackFilter: CallStackFilter = ::simpleCallStackFilter
    var defaultCallStackFormat: CallStackFormat = ::callStackFormat
    var defaultMessageFormat: MessageFormat = ::logMessageFormat
    var defaultThrowableFormat: ThrowableFormat = ::throwableFormat

    private fun getTag(): String {
        // Index 4 is a fixed number of frames above getTag, through printLog and the public entry
        // point, so the caller's frame is found only while that chain keeps its current length.
        val targetElement = Throwable().stackTrace[4]
        val className = targetElement.className
        val methodName = targetElement.methodName
        val fileName = getFileName(targetElement)
        val lineNumber = targetElement.lineNumber

        // Example: "main, com.app.Foo.bar(Foo.kt:42)" for a call made on the main thread.
        return Formatter().format(
            "%s, %s.%s(%s:%d)",
            Thread.currentThread().name,
            className,
            methodName,
            fileName,
            lineNumber
        ).toString()
    }

    /**
     * Getting the file name with extension from StackTraceElement.
     * ex. Logger.kt
     */
    private fun getFileName(targetElement: StackTraceElement): String {
        var fileName = targetElement.fileName
        // The file name can be null in a stack frame, so one is built from the simple class name.
        // For example, "com.app.Foo$1" becomes "Foo$1", then "Foo", then "Foo.java".
        if (fileName == null) {
            var className = targetElement.className
                .split("\\.".toRegex())
                .takeIf { it.isNotEmpty() }
                ?.let { it[it.size - 1] } ?: targetElement.className

            //remove anonymous class suffix.
            className.indexOf('$').takeIf { it > -1 }?.let {
                className = className.substring(0, it)
            }

            fileName = "$className.java"
        }
        return fileName
    }

    /**
     * Both the global switch and isLevelAllow on the configured logLevel must pass; otherwise
     * printLog does nothing, and no header or stack is built.
     */
    private fun isPrintLog(level: Int) = log && isLevelAllow(logLevel, level)

    private fun printLog(
        level: Int,
        tag: String,
        header: Boolean,
        methodCount: Int,
        msg: Array<out Any>,
        callStackDepth: Int,
        methodFilter: MethodFilter,
        callStackFilter: CallStackFilter,
        callStackFormat: CallStackFormat,
        messageFormat: MessageFormat,
        throwableFormat: ThrowableFormat,
        printer: Printer
    ) {
        // The header is built here on the calling thread, so the time, the thread name and the
        // caller location from getTag describe the call site and not the executor thread. With
        // header false the section is an empty array.
        if (isPrintLog(level)) {
            val processInfo: Array<String> = if (header) arrayOf(
                "Time    : ${System.currentTimeMillis().toDateTime()}",
                "Tag     : $tag",
                "Process : ${ProcessUtil.processName} (${ProcessUtil.pid})",
                "Thread  : ${getTag()}"
            ) else arrayOf()

            // The stack must be captured before the hand-off; on the worker thread it would show
            // the executor's frames instead of the caller's.
            val callStack = Thread.currentThread().stackTrace

            threadPool.execute(
                LogPrintRunnable(
                    processInfo,
                    level,
                    tag,
                    callStack,
                    methodCount,
                    msg,
                    callStackDepth,
                    methodFilter,
                    callStackFilter,
                    callStackFormat,
                    messageFormat,
                    throwableFormat,
                    printer
                )
            )
        }
    }

    /**
     * The level functions v, d, i, w and e differ only in the level constant they pass. The
     * message items may mix plain values, throwables and arrays, and the call stack depth always
     * comes from defaultCallStackDepth.
     */
    fun v(
        vararg msg: Any,
        tag: String = defaultTag,
        header: Boolean = defaultHeader,
        methodCount: Int = defaultMethodCount,
        methodFilter: MethodFilter = defaultMethodFilter,
        callStackFilter: CallStackFilter = defaultCallStackFilter,
        callStackFormat: CallStackFormat = defaultCallStackFormat,
        messageFormat: MessageFormat = defaultMessageFormat,
        throwableFormat: ThrowableFormat = defaultThrowableFormat,
        logPrinter: Printer = defaultLogPrinter
    ) = printLog(
        Log.VERBOSE,
        tag,
        header,
        methodCount,
        msg,
        defaultCallStackDepth,
        methodFilter,
        callStackFilter,
        callStackFormat,
        messageFormat,
        throwableFormat,
        logPrinter
    )

    fun d(
        vararg msg: Any,
        tag: String = defaultTag,
        header: Boolean = defaultHeader,
        methodCount: Int = defaultMethodCount,
        methodFilter: MethodFilter = defaultMethodFilter,
        callStackFilter: CallStackFilter = defaultCallStackFilter,
        callStackFormat: CallStackFormat = defaultCallStackFormat,
        messageFormat: MessageFormat = defaultMessageFormat,
        throwableFormat: ThrowableFormat = defaultThrowableFormat,
        logPrinter: Printer = defaultLogPrinter
    ) = printLog(
        Log.DEBUG,
        tag,
        header,
        methodCount,
        msg,
        defaultCallStackDepth,
        methodFilter,
        callStackFilter,
        callStackFormat,
        messageFormat,
        throwableFormat,
        logPrinter
    )

    fun i(
        vararg msg: Any,
        tag: String = defaultTag,
        header: Boolean = defaultHeader,
        methodCount: Int = defaultMethodCount,
        methodFilter: MethodFilter = defaultMethodFilter,
        callStackFilter: CallStackFilter = defaultCallStackFilter,
        callStackFormat: CallStackFormat = defaultCallStackFormat,
        messageFormat: MessageFormat = defaultMessageFormat,
        throwableFormat: ThrowableFormat = defaultThrowableFormat,
        logPrinter: Printer = defaultLogPrinter
    ) = printLog(
        Log.INFO,
        tag,
        header,
        methodCount,
        msg,
        defaultCallStackDepth,
        methodFilter,
        callStackFilter,
        callStackFormat,
        messageFormat,
        throwableFormat,
        logPrinter
    )

    fun w(
        vararg msg: Any,
        tag: String = defaultTag,
        header: Boolean = defaultHeader,
        methodCount: Int = defaultMethodCount,
        methodFilter: MethodFilter = defaultMethodFilter,
        callStackFilter: CallStackFilter = defaultCallStackFilter,
        callStackFormat: CallStackFormat = defaultCallStackFormat,
        messageFormat: MessageFormat = defaultMessageFormat,
        throwableFormat: ThrowableFormat = defaultThrowableFormat,
        logPrinter: Printer = defaultLogPrinter
    ) = printLog(
        Log.WARN,
        tag,
        header,
        methodCount,
        msg,
        defaultCallStackDepth,
        methodFilter,
        callStackFilter,
        callStackFormat,
        messageFormat,
        throwableFormat,
        logPrinter
    )

    fun e(
        vararg msg: Any,
        tag: String = defaultTag,
        header: Boolean = defaultHeader,
        methodCount: Int = defaultMethodCount,
        methodFilter: MethodFilter = defaultMethodFilter,
        callStackFilter: CallStackFilter = defaultCallStackFilter,
        callStackFormat: CallStackFormat = defaultCallStackFormat,
        messageFormat: MessageFormat = defaultMessageFormat,
        throwableFormat: ThrowableFormat = defaultThrowableFormat,
        logPrinter: Printer = defaultLogPrinter
    ) = printLog(
        Log.ERROR,
        tag,
        header,
        methodCount,
        msg,
        defaultCallStackDepth,
        methodFilter,
        callStackFilter,
        callStackFormat,
        messageFormat,
        throwableFormat,
        logPrinter
    )

    /**
     * The method count is 0, so no method section is printed, and the throwable is appended after
     * the other items, so it is formatted last by throwableFormat.
     */
    fun printThrowable(
        throwable: Throwable,
        vararg msg: Any,
        level: Int = Log.WARN,
        tag: String = defaultTag,
        header: Boolean = defaultHeader,
        messageFormat: MessageFormat = defaultMessageFormat,
        throwableFormat: ThrowableFormat = defaultThrowableFormat,
        logPrinter: Printer = defaultLogPrinter
    ) = printLog(
        level,
        tag,
        header,
        0,
        (msg.toList() + throwable).toTypedArray(),
        defaultCallStackDepth,
        defaultMethodFilter,
        defaultCallStackFilter,
        defaultCallStackFormat,
        messageFormat,
        throwableFormat,
        logPrinter
    )

    /**
     * The whole current stack goes in as the message. Because every item is a StackTraceElement,
     * msgInfo takes the branch that filters the stack to depth before formatting it.
     */
    fun printStackTrace(
        depth: Int = defaultCallStackDepth,
        level: Int = Log.WARN,
        tag: String = defaultTag,
        header: Boolean = defaultHeader,
        callStackFilter: CallStackFilter = defaultCallStackFilter,
        callStackFormat: CallStackFormat = defaultCallStackFormat,
        logPrinter: Printer = defaultLogPrinter
    ) = printLog(
        level,
        tag,
        header,
        0,
        Thread.currentThread().stackTrace,
        depth,
        defaultMethodFilter,
        callStackFilter,
        callStackFormat,
        defaultMessageFormat,
        defaultThrowableFormat,
        logPrinter
    )

    /**
     * Holds a snapshot of one log call; both sections are computed lazily, on first access inside
     * run, on the executor thread.
     */
    private class LogPrintRunnable constructor(
        private val headerInfo: Array<String>,
        private val level: Int,
        private val tag: String,
        private val callStack: Array<StackTraceElement>,
        private val methodCount: Int,
        private val msg: Array<out Any>,
        private val callStackDepth: Int,
        private val methodFilter: MethodFilter,
        private val callStackFilter: CallStackFilter,
        private val callStackFormat: CallStackFormat,
        private val messageFormat: MessageFormat,
        private val throwableFormat: ThrowableFormat,
        private val printer: Printer
    ) : Runnable {
        private val methodInfo by lazy {
            // Zero or a negative count gives an empty section. Otherwise methodFilter is applied
            // to the captured stack with methodCount fixed as its last argument, and the result
            // goes through callStackFormat.
            if (methodCount <= 0) arrayOf()
            else (methodFilter.partiallyLast(methodCount).andThen(callStackFormat))(callStack)
        }

        private val msgInfo by lazy {
            // The items are folded one by one unless the list is non-empty and made up only of
            // stack frames. An empty list is folded to an empty section.
            if (msg.isEmpty() || msg.find { it !is StackTraceElement } != null)
                // Example: items ("id", 5, ex) yield messageFormat("id") + messageFormat(5) +
                // throwableFormat(ex). An array counts as a stack only when its first element is a
                // StackTraceElement, and such nested stacks are formatted without the depth
                // filter.
                msg.fold(arrayOf()) { acc: Array<String>, item: Any ->
                    acc + when (item) {
                        is Throwable -> throwableFormat(item)
                        is Array<*>  -> when (item.firstOrNull()) {
                            is StackTraceElement -> callStackFormat(item as Array<StackTraceElement>)
                            else                 -> messageFormat(item)
                        }
                        else         -> messageFormat(item)
                    }
                }
            else
                callStackFormat.compose(callStackFilter.partiallyLast(callStackDepth))(msg as Array<StackTraceElement>)
        }

        // The sections are passed in the fixed order header, methods, message; an empty section,
        // such as the header when it is turned off, is still passed in the list.
        override fun run() = printer(
            level,
            tag,
            messageBoxFormat(listOf(headerInfo, methodInfo, msgInfo))
        )
    }
}
