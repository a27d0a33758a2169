package com.fenlenor.log

/**
 * (level, tag, lines): prints the lines of one entry
 */
typealias Printer = (Int, String, Array<String>) -> Unit

/**
 * (call stack, depth): the frames to keep
 */
typealias MethodFilter = (Array<StackTraceElement>, Int) -> Array<StackTraceElement>

typealias CallStackFilter = (Array<StackTraceElement>, Int) -> Array<StackTraceElement>

typealias CallStackFormat = (Array<StackTraceElement>) -> Array<String>

typealias MessageFormat = (Any) -> Array<String>

typealias ThrowableFormat = (Throwable) -> Array<String>
