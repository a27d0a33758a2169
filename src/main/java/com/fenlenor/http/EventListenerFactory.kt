/*
 * Times the phases of each OkHttp call and renders them as a text timeline. The factory gives
 * every call a listener keyed by the call's hash code, and each listener event opens or closes a
 * named phase in that call's Record. Records live in a shared concurrent map until
 * getRecordAndRemove takes them out. A caller then runs finish to close any open phases, and after
 * that getRecordTimeLogMsg to get one line per finished phase, scaled to a 0–100 column span.
 */
package com.fenlenor.http

import com.fenlenor.util.Formatter
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.max

@Suppress("MemberVisibilityCanBePrivate")
object EventListenerFactory : EventListener.Factory {

    /**
     * Shared by every listener on every thread. An entry is added only when a listener first
     * touches its record, and it is dropped only by getRecordAndRemove.
     */
    private val mRecordMap = ConcurrentHashMap<Int, Record>()

    private fun getRequestId(call: Call) = call.hashCode()

    private fun getRecord(requestId: Int): Record {
        // computeIfAbsent creates the entry atomically, so events for the same id that arrive on
        // different threads still land in one Record.
        return mRecordMap.computeIfAbsent(requestId) { Record() }
    }

    /**
     * Returns null if no event ever touched the record (the lazy value was never read) or if the
     * record was already removed.
     */
    internal fun getRecordAndRemove(call: Call): Record? {
        return mRecordMap.remove(getRequestId(call))
    }

    override fun create(call: Call): EventListener {
        return LogEventListener(getRequestId(call))
    }

    private class LogEventListener(private val requestId: Int) : EventListener() {

        /**
         * Lazy, so no map entry exists until the first event fires for this call.
         */
        private val mRecord by lazy { getRecord(requestId) }

        override fun callStart(call: Call) {
            mRecord.recordEventLog("Total", true)
            super.callStart(call)
        }

        override fun callEnd(call: Call) {
            mRecord.recordEventLog("Total", false)
            super.callEnd(call)
        }

        override fun callFailed(call: Call, ioe: IOException) {
            mRecord.recordEventLog("Total", false, "Failed")
            super.callFailed(call, ioe)
        }

        override fun dnsStart(call: Call, domainName: String) {
            mRecord.recordEventLog("DNS", true)
            super.dnsStart(call, domainName)
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            mRecord.recordEventLog("DNS", false, "$domainName / ${inetAddressList.size}")
            super.dnsEnd(call, domainName, inetAddressList)
        }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            mRecord.recordEventLog("Connect", true)
            super.connectStart(call, inetSocketAddress, proxy)
        }

        override fun connectEnd(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?
        ) {
            mRecord.recordEventLog("Connect", false, inetSocketAddress.address.hostAddress)
            super.connectEnd(call, inetSocketAddress, proxy, protocol)
        }

        override fun secureConnectStart(call: Call) {
            mRecord.recordEventLog("Secure Connect", true)
            super.secureConnectStart(call)
        }

        override fun secureConnectEnd(call: Call, handshake: Handshake?) {
            mRecord.recordEventLog("Secure Connect", false)
            super.secureConnectEnd(call, handshake)
        }

        override fun connectFailed(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?,
            ioe: IOException
        ) {
            // The blank name makes recordEventLog close whichever item was recorded last,
            // attaching the failure text and address to it.
            mRecord.recordEventLog("", false, "Failed: ${inetSocketAddress.address.hostAddress}")
            super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        }

        override fun requestHeadersStart(call: Call) {
            mRecord.recordEventLog("Request Headers", true)
            super.requestHeadersStart(call)
        }

        override fun requestHeadersEnd(call: Call, request: Request) {
            mRecord.recordEventLog("Request Headers", false)
            // Waiting time is counted from the end of the headers; requestBodyEnd may start it
            // again.
            mRecord.recordEventLog("Waiting Response", true)
            super.requestHeadersEnd(call, request)
        }

        override fun requestBodyStart(call: Call) {
            mRecord.recordEventLog("Request Body", true)
            super.requestBodyStart(call)
        }

        override fun requestBodyEnd(call: Call, byteCount: Long) {
            mRecord.recordEventLog("Request Body", false, Formatter.formatFileSize(byteCount))
            // recordEventLog keeps the earliest start of an unfinished item. When a body is sent,
            // this later start therefore leaves the one set in requestHeadersEnd in place.
            mRecord.recordEventLog("Waiting Response", true)
            super.requestBodyEnd(call, byteCount)
        }

        override fun requestFailed(call: Call, ioe: IOException) {
            mRecord.recordEventLog("", false, "Failed")
            super.requestFailed(call, ioe)
        }

        override fun responseHeadersStart(call: Call) {
            // The wait ends when the first response header byte begins arriving.
            mRecord.recordEventLog("Waiting Response", false)
            mRecord.recordEventLog("Response Headers", true)
            super.responseHeadersStart(call)
        }

        override fun responseHeadersEnd(call: Call, response: Response) {
            mRecord.recordEventLog("Response Headers", false, response.code.toString())
            super.responseHeadersEnd(call, response)
        }

        override fun responseBodyStart(call: Call) {
            mRecord.recordEventLog("Response Body", true)
            super.responseBodyStart(call)
        }

        override fun responseBodyEnd(call: Call, byteCount: Long) {
            mRecord.recordEventLog("Response Body", false, Formatter.formatFileSize(byteCount))
            super.responseBodyEnd(call, byteCount)
        }

        override fun responseFailed(call: Call, ioe: IOException) {
            mRecord.recordEventLog("", false, "Failed")
            super.responseFailed(call, ioe)
        }
    }

    class Record {

        private val mRecords = mutableListOf<RecordItem>()

        /**
         * Picks the item to update. If the list is empty, it appends a new item. If the name is
         * given, it uses the latest item with that name or appends one. If the name is blank, it
         * uses the last item.
         */
        fun recordEventLog(
            name: String,
            start: Boolean,
            msg: String = "",
            time: Long = System.nanoTime()
        ) {
            var item = if (mRecords.isEmpty()) {
                RecordItem(name).also { mRecords.add(it) }
            } else if (name.isNotBlank()) {
                mRecords.lastOrNull { it.name == name } ?: RecordItem(name).also {
                    mRecords.add(it)
                }
            } else mRecords.last()
            // A finished item is never reopened. A repeated phase, such as a second Connect after
            // a failed one, becomes a new row. A blank name on a finished last item appends a
            // blank-named item, which never counts as finished.
            item = if (item.isFinished) {
                RecordItem(name).also {
                    mRecords.add(it)
                }
            } else item
            if (start) {
                // Start only moves earlier and end only moves later. Repeated starts or ends for
                // the same open item widen it rather than reset it.
                if (item.start == RecordItem.noTime || item.start > time) {
                    item.start = time
                }
            } else {
                if (item.end == RecordItem.noTime || item.end < time) {
                    item.end = time
                }
            }
            // Overwritten on every call, so an end call without a message clears any earlier text.
            item.msg = msg
        }

        fun finish() {
            val time = System.nanoTime()
            // If Total was already closed by callEnd, this appends a new Total item that has only
            // an end. That item stays unfinished and is not rendered.
            recordEventLog("Total", false, time = time)
            mRecords.onEach {
                // Gives every open phase the finish time. Items whose start was never set stay
                // unfinished.
                if (it.end == RecordItem.noTime) {
                    it.end = time
                }
            }
        }

        fun getRecordTimeLogMsg(): List<String> {
            // Only items with a name, start and end are drawn, ordered by when they began.
            val records = mRecords.filter {
                it.isFinished
            }.sortedBy {
                it.start
            }
            if (records.isEmpty()) return emptyList()
            val min = records.minOf { it.start }
            val max = records.maxOf { it.end }
            val nameMaxLength = records.maxOf { it.name.length }
            return mutableListOf<String>().also { list ->
                val normalizationTime: (Long) -> Int = { ((it - min) * 100 / (max - min)).toInt() }
                val buffer = StringBuffer()
                records.forEach {
                    buffer.setLength(0)
                    buffer
                        .append(it.name.padStart(nameMaxLength))
                        .append(" ")
                    val start = normalizationTime(it.start)
                    val end = normalizationTime(it.end)
                    buffer
                        .append(" ".repeat(start))
                        .append("═".repeat(max(1, end - start)))
                        .append(" ")
                        .append(Formatter.formatTime(it.time, TimeUnit.NANOSECONDS, "ms"))
                        .append(" / ")
                        .append(
                            String.format(
                                "%.2f%%",
                                it.time * 100.0 / (max - min)
                            )
                        )
                    if (it.msg.isNotBlank()) {
                        buffer.append(" (${it.msg})")
                    }
                    list += buffer.toString()
                }
            }
        }
    }

    internal data class RecordItem(
        val name: String,
        var start: Long = noTime,
        var end: Long = noTime,
        var msg: String = ""
    ) {
        /**
         * Meaningful only when isFinished is true; otherwise a noTime sentinel is part of the
         * subtraction.
         */
        val time: Long get() = end - start

        val isFinished: Boolean get() = name.isNotBlank() && start != noTime && end != noTime

        companion object {
            /**
             * Long.MAX_VALUE marks an unset start or end.
             */
            const val noTime = Long.MAX_VALUE
        }
    }
}
