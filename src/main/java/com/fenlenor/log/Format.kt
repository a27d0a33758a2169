/*
 * Turns log inputs into lists of text lines for a framed log box. Stack traces are cut down to the
 * caller's frames and drawn as an indented tree. Messages are pretty-printed as JSON or XML when
 * they parse, and collections, maps, arrays and byte arrays are rendered through JSONArray and
 * JSONObject with a four-space indent. A throwable is reduced to the stack trace of its deepest
 * cause. messageBoxFormat then wraps any number of these line arrays in one double-line frame,
 * with a divider between groups.
 */
package com.fenlenor.log

import com.fenlenor.extensions.hexFormat
import com.fenlenor.extensions.toHex
import com.fenlenor.functional.Optional
import com.fenlenor.functional.getOrDefault
import com.fenlenor.functional.or
import java.io.PrintWriter
import java.io.StringReader
import java.io.StringWriter
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource
import org.json.JSONArray
import org.json.JSONObject

/**
 * 调用栈过滤
 *
 * 过滤掉日志包内部及其之前的调用，从离开日志包后的第一个调用（即外面用户直接调用处）开始，最多保留 depth 个调用。
 */
fun simpleCallStackFilter(
    stackTraceArray: Array<StackTraceElement>,
    depth: Int
): Array<StackTraceElement> {
    // logPkgMark turns true at the first frame inside the logger package and stays true.
    // userPkgMark turns true at the first later frame outside that package. For frames [Thread,
    // log.A, log.B, app.Main, app.X] with depth 1, only app.Main is kept.
    val logPkg = Logger::class.java.`package`?.name ?: ""
    var logPkgMark = false
    var userPkgMark = false
    val stackTraces = ArrayList<StackTraceElement>(stackTraceArray.size)

    stackTraceArray.forEach { element: StackTraceElement ->
        logPkgMark = logPkgMark || element.className.startsWith(logPkg)
        userPkgMark = userPkgMark || (logPkgMark && !element.className.startsWith(logPkg))

        // Once the first user frame is found, every later frame is kept until depth is reached,
        // even frames back inside the logger package. A depth of 0 or less yields an empty array.
        if (!userPkgMark || stackTraces.size >= depth) return@forEach
        stackTraces.add(element)
    }

    return stackTraces.toTypedArray()
}

/**
 * 调用栈格式化
 *
 * 调用栈反转后结构如下：
 * ┌ {第一个调用}
 * ├─ {第二个调用}
 * ├── {第三个调用}
 * └─── {最后一个调用}
 */
@Suppress("CheckResult")
fun callStackFormat(stackTraceArray: Array<StackTraceElement>): Array<String> {
    val depth = stackTraceArray.size
    // Reversing puts the outermost caller first, so the tree reads from the entry point down to
    // the logging call.
    val traceMessageList = stackTraceArray
        .reversed()
        .map { stack: StackTraceElement ->
            "${stack.className} (${stack.fileName}:${stack.lineNumber})"
        }
    // A single frame gets no arrow prefix. An empty array falls through, and zipping it gives an
    // empty result.
    if (depth == 1) return traceMessageList.toTypedArray()

    // The dash count equals the index, so depth 3 gives "┌", "├─", "└──".
    val arrows = (0 until depth).map { index: Int ->
        when (index) {
            0 -> "┌"
            depth - 1 -> "└" + "─".repeat(index)
            else -> "├" + "─".repeat(index)
        }
    }

    return arrows.zip(traceMessageList).map { (arrow, trace) ->
        "$arrow $trace"
    }.toTypedArray()
}

/**
 * 尝试取出字符串对应的 JSON 字符串
 */
private fun jsonFormat(json: String): String {
    // Only a leading "{" or "[" is tried, so text with leading whitespace goes to the exception
    // branch. org.json also throws on malformed text, and stringFormat treats both cases as "not
    // JSON".
    return when {
        json.startsWith("{") -> JSONObject(json).toString(4)
        json.startsWith("[") -> JSONArray(json).toString(4)
        else -> throw IllegalArgumentException("不是合法的 JSON 数据: $json")
    }
}

/**
 * 尝试取出字符串对应的 XML 字符串
 */
private fun xmlFormat(xml: String): String {
    val xmlInput = StreamSource(StringReader(xml))
    val xmlOutput = StreamResult(StringWriter())

    // runCatching swallows the exception from factories that reject these attributes, so
    // formatting still goes ahead.
    TransformerFactory.newInstance().apply {
        // 禁止访问外部 DTD 与样式表，避免外部实体注入；不支持时忽略
        runCatching { setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "") }
        runCatching { setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "") }
    }.newTransformer().apply {
        @Suppress("SpellCheckingInspection")
        setOutputProperty(OutputKeys.INDENT, "yes")
        setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4")
    }.transform(xmlInput, xmlOutput)

    // A line separator is inserted after the first ">", so whatever follows it starts its own line
    // once the text is split.
    return xmlOutput.writer.toString().replaceFirst(">", ">${System.lineSeparator()}")
}

/**
 * 格式化字符串
 */
private fun stringFormat(str: String): Array<String> {
    // Both parsers are always attempted. If the JSON parse succeeds its result wins, then XML is
    // used, and otherwise the raw string is kept. Any exception just means "not this format".
    val jsonResult = try {
        Optional.ofNullable(jsonFormat(str))
    } catch (e: Exception) {
        // Restoring the interrupt flag keeps the interruption visible to the caller after the
        // exception is swallowed.
        if (e is InterruptedException) Thread.currentThread().interrupt()
        Optional.None
    }
    val xmlResult = try {
        Optional.ofNullable(xmlFormat(str))
    } catch (e: Exception) {
        if (e is InterruptedException) Thread.currentThread().interrupt()
        Optional.None
    }
    val result = jsonResult.or(xmlResult).getOrDefault(str)

    return result.split(System.lineSeparator()).toTypedArray()
}

/**
 * 格式化集合
 */
private fun collectionFormat(collection: Collection<*>): JSONArray {
    val jsonArray = JSONArray()
    collection.forEachIndexed { index, value ->
        when (value) {
            // A null element is stored as the text "null", not as a JSON null.
            null -> jsonArray.put(index, "null")
            is ByteArray -> jsonArray.put(index, value.toHex().hexFormat())
            is Collection<*> -> jsonArray.put(index, collectionFormat(value))
            is Array<*> -> jsonArray.put(index, collectionFormat(value.toList()))
            is Map<*, *> -> jsonArray.put(
                index,
                JSONObject().apply {
                    // Map values are stringified directly, so a nested list inside a map is not
                    // expanded the way list elements are.
                    value.forEach { (key, value) ->
                        put(key?.toString() ?: "null", value?.toString() ?: "null")
                    }
                }
            )
            else -> jsonArray.put(index, value.toString())
        }
    }

    return jsonArray
}

/**
 * JSON、XML、集合、Map、数组、ByteArray、String 类型即可格式化打印
 */
fun logMessageFormat(msg: Any): Array<String> {
    // Collections, arrays and maps are serialized to indented JSON and then passed through
    // stringFormat to be split into lines. Byte arrays become a single hex line.
    return when (msg) {
        is String -> stringFormat(msg)
        is Collection<*> -> stringFormat(collectionFormat(msg).toString(4))
        is Array<*> -> stringFormat(collectionFormat(msg.toList()).toString(4))
        is ByteArray -> arrayOf(msg.toHex().hexFormat())
        is Map<*, *> -> stringFormat(
            JSONObject().apply {
                msg.forEach { (key, value) ->
                    put(key?.toString() ?: "null", value?.toString() ?: "null")
                }
            }.toString(4)
        )
        else -> arrayOf(msg.toString())
    }
}

/**
 * 沿着 cause 找到最底层的异常，输出其调用栈并按行拆分
 */
fun throwableFormat(e: Throwable): Array<String> {
    val traceMessage = StringWriter().use { sw: StringWriter ->
        PrintWriter(sw).use { pw: PrintWriter ->
            var throwable: Throwable = e
            // Follows cause until a throwable whose cause is null or itself, and prints only that
            // innermost trace. For A caused by B caused by C, only C's trace is output.
            do {
                val cause = throwable.cause ?: throwable
                if (cause == throwable) {
                    cause.printStackTrace(pw)
                    pw.flush()
                    break
                }
                throwable = cause
            } while (true)
            sw.toString()
        }
    }
    return traceMessage.split(System.lineSeparator()).toTypedArray()
}

/**
 * 消息盒子格式化
 */
fun messageBoxFormat(msgList: List<Array<String>>): Array<String> {
    // Characters with codes outside 0..255 count as two columns, so "ab中" measures 4. If there is
    // no non-empty group, the width defaults to 10.
    val maxLength = msgList
        .filter { it.isNotEmpty() }
        .flatMap { msgs: Array<String> ->
            msgs.map { msg: String ->
                msg.sumOf { c: Char ->
                    if (c.code !in 0..255) 2.toInt() else 1
                }
            }
        }
        .maxOrNull() ?: 10

    // The frame is the widest line plus 4. Content lines get only a left border.
    val length = maxLength + 4
    val headLine = arrayOf("╔${"═".repeat(length)}╗")
    val separateLine = arrayOf("╠${"═".repeat(length)}╣")
    val footLine = arrayOf("╚${"═".repeat(length)}╝")

    // Each group is followed by a separator, and dropLast removes the final separator before the
    // foot line is added.
    return msgList
        .filter { it.isNotEmpty() }
        .fold(headLine) { result: Array<String>, msgs: Array<String> ->
            result + msgs.map { it: String -> "║ " + it.trimEnd() } + separateLine
        }
        .dropLast(1)
        .toTypedArray() +
            footLine
}
