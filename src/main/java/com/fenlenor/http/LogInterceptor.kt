/*
 * Wraps each OkHttp call: it proceeds the chain first, keeping either the response or the
 * IOException, and only then builds a list of log lines that is sent to Logger.v in a single call.
 * The level decides which sections are added. Bodies are skipped when they exceed bodyMaxSize and
 * cut to bodyMaxLine lines by msgListIntercept, using direction. When timing is on, a record is
 * taken from EventListenerFactory by call, and the whole response body is buffered before the
 * stopwatch stops. At the end the response is returned or the captured exception is rethrown.
 */
package com.fenlenor.http

import com.fenlenor.log.Logger
import com.fenlenor.util.Formatter
import com.fenlenor.util.Stopwatch
import java.io.IOException
import java.nio.charset.Charset
import kotlin.text.Charsets.UTF_8
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.MediaType
import okio.Buffer
import okio.GzipSource

/**
 * okhttp 日志输出
 *
 * @param level 日志等级
 * @param timing 是否开启计时
 * @param bodyMaxSize 请求或响应 Body 体最大打印大小
 * @param bodyMaxLine 请求或响应 Body 体最大打印行数
 * @param direction 超过最大输出行数时日志保留的位置
 * */
class LogInterceptor(
    private val level: Level = Level.BASE,
    private val timing: Boolean = false,
    private val bodyMaxSize: Int = 5120,
    private val bodyMaxLine: Int = 0,
    private val direction: Direction = Direction.TOP_BOTTOM
) : Interceptor {

    /**
     * Each level adds to the one before it; the header and body checks below compare against
     * HEADERS or BODY explicitly.
     */
    enum class Level {
        /**
         * 不打印日志
         */
        NONE,

        /**
         * 打印基础信息
         */
        BASE,

        /**
         * 打印基础信息和请求响应头信息
         */
        HEADERS,

        /**
         * 打印基础信息、请求响应头信息和Body
         */
        BODY,
    }

    /**
     * Chooses which lines msgListIntercept keeps when a body has more than bodyMaxLine lines: the
     * first lines, half from each end, or the last lines.
     */
    enum class Direction { TOP, TOP_BOTTOM, BOTTOM }

    /**
     * Empty entry added between sections to separate them.
     */
    private val newLine = ""

    /**
     * 发包基本日志
     */
    private fun addRequestBase(request: Request, logMsg: MutableList<String>) {
        logMsg.add("发送请求 ${request.method} ${request.url}")
    }

    /**
     * Adds the record's time lines only when timing is enabled and the record yields at least one
     * line.
     */
    private fun addTiming(record: EventListenerFactory.Record?, logMsg: MutableList<String>) {
        if (timing) {
            val recordTimeLogMsg = record?.getRecordTimeLogMsg()
            if (!recordTimeLogMsg.isNullOrEmpty()) {
                logMsg.add(newLine)
                logMsg.addAll(recordTimeLogMsg)
            }
        }
    }

    /**
     * 打印请求头
     */
    private fun addRequestHeaders(request: Request, logMsg: MutableList<String>) {
        // A request without headers adds no header section, not even the title.
        if ((level == Level.HEADERS || level == Level.BODY) && request.headers.size > 0) {
            logMsg.add(newLine)
            logMsg.add("请求头：")
            repeat(request.headers.size) {
                logMsg.add("${request.headers.name(it)}: ${request.headers.value(it)}")
            }
        }
    }

    /**
     * 打印请求入参
     */
    private fun addRequestBody(request: Request, logMsg: MutableList<String>) {
        if (level == Level.BODY) {
            request.body?.let { body ->
                logMsg.add(newLine)
                logMsg.add("请求类型: ${body.contentType()}")
                // OkHttp reports -1 for an unknown length, so the size line can be printed before
                // the early return below.
                val msgLength = body.contentLength()
                logMsg.add("请求长度: ${Formatter.formatFileSize(msgLength)}")
                // 如果请求长度为 0 或未知，就直接返回
                if (msgLength <= 0) return@let
                // 如果限制了大小并且超过限制，就不打印body
                if (bodyMaxSize > 0 && msgLength > bodyMaxSize) {
                    // With the default 5120 and a 6000-byte body, only this notice is logged; a
                    // bodyMaxSize of 0 or less removes the limit.
                    logMsg.add("\t\t----请求体大小 ${Formatter.formatFileSize(msgLength)} > ${Formatter.formatFileSize(bodyMaxSize.toLong())}，不予打印 ----")
                } else {
                    logMsg.add("请求体：")
                    // The body is written into a separate buffer for logging; the charset falls
                    // back to UTF-8 when the content type names none.
                    Buffer().use { buffer ->
                        body.writeTo(buffer)
                        val charset: Charset = body.contentType()?.charset() ?: UTF_8
                        logMsg.addAll(msgListIntercept(Logger.defaultMessageFormat(buffer.readString(charset)).toList()))
                    }
                }
            }
            // url 参数
            val url = request.url
            // Query parameters are listed at BODY level even when the request has no body. Names
            // are padded to the longest: with "id" and "page", "id" gets two spaces so the arrows
            // line up. queryParameter gives only the first value of a repeated name.
            val parameterNames = url.queryParameterNames
            if (parameterNames.isNotEmpty()) {
                logMsg.add(newLine)
                logMsg.add("Url 参数：")
                val maxLength = parameterNames.map { it.length }.maxOrNull() ?: 0
                parameterNames.forEach {
                    if (maxLength > it.length) {
                        logMsg.add("$it${" ".repeat(maxLength - it.length)} => ${url.queryParameter(it)}")
                    } else {
                        logMsg.add("$it => ${url.queryParameter(it)}")
                    }
                }
            }
        }
    }

    /**
     * 打印响应对象
     */
    private fun addResponseBase(
        stopwatch: Stopwatch,
        response: Response?,
        logMsg: MutableList<String>
    ) {
        response?.let {
            logMsg.add(newLine)
            logMsg.add("收到响应 ${it.request.url} (${it.code})")
            // With timing on, the record's lines already cover duration, so the stopwatch text is
            // omitted.
            if (!timing) logMsg.add(stopwatch.toString())
        }
    }

    /**
     * 打印响应头
     */
    private fun addResponseHeaders(response: Response?, logMsg: MutableList<String>) {
        if (level == Level.HEADERS || level == Level.BODY) {
            response?.let {
                if (it.headers.size > 0) {
                    logMsg.add(newLine)
                    logMsg.add("响应头：")
                    repeat(it.headers.size) { index ->
                        logMsg.add("${it.headers.name(index)}: ${it.headers.value(index)}")
                    }
                }
            }
        }
    }

    /**
     * Buffers the whole body in the source and reads a copy, so the body handed back to the caller
     * is still unread.
     */
    private fun readResponse(response: Response): List<String> {
        val responseBody = response.body ?: return emptyList()
        val logMsg = mutableListOf<String>()
        val contentType: MediaType? = responseBody.contentType()
        if (contentType != null) logMsg.add("响应类型：$contentType")
        val charset: Charset = contentType?.charset() ?: UTF_8
        val source = responseBody.source().apply {
            request(Long.MAX_VALUE)
        }
        // The clone holds the buffered bytes; reading it does not drain source.buffer.
        var buffer = source.buffer.clone()
        // For gzip responses both sizes are logged, and the decompressed bytes replace the copy.
        if ("gzip".equals(response.header("Content-Encoding"), ignoreCase = true)) {
            logMsg.add("GZIP 响应体大小：${Formatter.formatFileSize(buffer.size)}")
            GzipSource(buffer).use {
                buffer = Buffer()
                buffer.writeAll(it)
                logMsg.add("解压后响应体大小：${Formatter.formatFileSize(buffer.size)}")
            }
        } else {
            logMsg.add("响应体大小：${Formatter.formatFileSize(buffer.size)}")
        }
        // For binary media types only the type and size lines are kept.
        if (contentType?.type in listOf("image", "audio", "video", "font")) {
            return logMsg
        }
        // 格式化响应体日志
        Logger.defaultMessageFormat(buffer.readString(charset))
            .filter { !it.matches(Regex("\\s*")) }
            .let { logMsg.addAll(it) }
        return logMsg

    }

    /**
     * 打印响应体
     */
    private fun addResponseBody(response: Response?, logMsg: MutableList<String>) {
        response?.let {
            it.body?.let { body ->
                val msgLength = body.contentLength()
                // For an unknown length with a limit set, request(bodyMaxSize) buffers at most
                // that many bytes. If it returns true, the buffer holds at least bodyMaxSize bytes
                // and the body is skipped. Otherwise the size stays -1 and the body is read in
                // full. A body of exactly bodyMaxSize bytes is also skipped.
                if (level == Level.BODY) {
                    logMsg.add(newLine)
                    logMsg.add("响应体：")
                    // 长度未知时预读至多 bodyMaxSize 字节以判断是否超过限制
                    val bodySize = if (msgLength < 0 && bodyMaxSize > 0 && body.source().request(bodyMaxSize.toLong())) body.source().buffer.size else msgLength
                    // 如果限制了大小并且超过限制，就不打印body
                    if (bodyMaxSize > 0 && bodySize >= bodyMaxSize) {
                        body.contentType()?.let { logMsg.add("响应类型：$it") }
                        logMsg.add("\t\t----响应体大小 ${Formatter.formatFileSize(bodySize)} > ${Formatter.formatFileSize(bodyMaxSize.toLong())}，不予打印 ----")
                    } else {
                        logMsg.addAll(msgListIntercept(readResponse(it)))
                    }
                }
            }
        }

    }

    /**
     * A bodyMaxLine of 0 keeps every line. With TOP_BOTTOM, bodyMaxLine 5 and 20 lines, it keeps 2
     * lines from each end and reports 16 omitted, because the integer halving drops the odd line.
     */
    private fun msgListIntercept(msgList: List<String>) =
        ArrayList<String>(bodyMaxLine + 1).apply {
            val size = msgList.size
            if (size > bodyMaxLine && bodyMaxLine > 0) when (direction) {
                Direction.TOP -> {
                    addAll(msgList.take(bodyMaxLine))
                    add("\t\t----此处省略${size - bodyMaxLine}行----")
                }
                Direction.TOP_BOTTOM -> {
                    addAll(msgList.take(bodyMaxLine / 2))
                    add("\t\t----此处省略${size - bodyMaxLine / 2 * 2}行----")
                    addAll(msgList.takeLast(bodyMaxLine / 2))
                }
                Direction.BOTTOM -> {
                    add("\t\t----此处省略${size - bodyMaxLine}行----")
                    addAll(msgList.takeLast(bodyMaxLine))
                }
            } else {
                addAll(msgList)
            }
        }

    /**
     * Marks the body read as an event around buffering the full body, then finishes the record. It
     * runs before stopwatch.end, so the measured time includes the body download.
     */
    private fun timingHandler(record: EventListenerFactory.Record?, response: Response?) {
        if (timing && record != null) {
            response?.body?.run {
                record.recordEventLog("Response Body", true)
                source().request(Long.MAX_VALUE)
                record.recordEventLog("Response Body", false)
            }
            record.finish()
        }
    }

    /**
     * 打印异常信息
     */
    private fun addIOException(ioe: IOException?, logMsg: MutableList<String>) {
        ioe?.let {
            logMsg.add(newLine)
            logMsg.addAll(Logger.defaultThrowableFormat(it))
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (level == Level.NONE) {
            return chain.proceed(request)
        }
        // The call is the key for the event record, which getRecordAndRemove also removes from the
        // factory.
        val call = chain.call()
        val logMsg = mutableListOf<String>()
        logMsg.add("执行线程: ${Thread.currentThread().name}")
        val stopwatch = Stopwatch.start()
        var response: Response? = null
        var ioe: IOException? = null
        try {
            // Only IOException is caught, so failed requests are still logged; any other exception
            // leaves without a log.
            response = chain.proceed(request)
        } catch (e: IOException) {
            ioe = e
        }
        val record = EventListenerFactory.getRecordAndRemove(call)
        timingHandler(record, response)
        stopwatch.end()
        addRequestBase(request, logMsg)
        addTiming(record, logMsg)
        addRequestHeaders(request, logMsg)
        addRequestBody(request, logMsg)
        addResponseBase(stopwatch, response, logMsg)
        addResponseHeaders(response, logMsg)
        addResponseBody(response, logMsg)
        addIOException(ioe, logMsg)
        // All lines go out in one Logger call, so lines from parallel requests are not
        // interleaved.
        Logger.v(*logMsg.toTypedArray())
        logMsg.clear()
        // Exactly one of response and ioe is set here, because proceed either returned or threw
        // the caught IOException.
        return response ?: throw ioe!!
    }

}
