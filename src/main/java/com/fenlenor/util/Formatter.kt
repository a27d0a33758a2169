/*
 * Scales a byte count or a duration into the largest fitting unit and prints it with two decimals,
 * with minUnit setting the smallest unit allowed.
 */
package com.fenlenor.util

import java.util.concurrent.TimeUnit

object Formatter {

    private val fileSizeFormat = arrayOf("B" to 1024L, "KB" to 1024L, "M" to 1024L, "G" to 1024L)
    private val timeFormat : Array<Pair<String,Long>> = arrayOf(
        "ns" to TimeUnit.MILLISECONDS.toNanos(1),
        "ms" to TimeUnit.SECONDS.toMillis(1),
        "s" to TimeUnit.MINUTES.toSeconds(1),
        "m" to TimeUnit.HOURS.toMinutes(1),
        "h" to TimeUnit.DAYS.toHours(1),
        "d" to 0L
    )

    private fun format(size: Long, minUnit: String, format: Array<Pair<String, Long>>): String {
        val index = format.indexOfFirst { it.first == minUnit }
        var n: Double = size.toDouble()
        var unit = format[0].first
        for (i in 1 until format.size) {
            // Stops before the value drops to 90 percent of the next divisor, unless minUnit
            // forces more steps. For example, 2048 B gives "2.00KB", and 500 B with minUnit KB
            // gives "0.49KB".
            if (n <= format[i - 1].second * 0.9 && (i - 1) >= index) {
                break
            }
            n /= format[i - 1].second
            unit = format[i].first
        }
        return String.format("%.2f%s", n, unit)
    }

    fun formatFileSize(sizeByte: Long, minUnit: String = "B"): String {
        return format(sizeByte, minUnit, fileSizeFormat)
    }

    fun formatTime(time: Long, unit: TimeUnit, minUnit: String = "ns"): String {
        return format(unit.toNanos(time), minUnit, timeFormat)
    }
}
