/*
 * Formats epoch millis and Dates as strings, parses strings back into Dates, and counts calendar
 * days between two instants. Each call builds a new SimpleDateFormat that uses the default locale
 * and time zone.
 */
package com.fenlenor.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

fun Long.toDate(format: String = "yyyy-MM-dd"): String = SimpleDateFormat(format).format(Date(this))

fun Long.toTime(format: String = "HH:mm:ss"): String = SimpleDateFormat(format).format(Date(this))

fun Long.toDateTime(format: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(format).format(Date(this))

fun Date.toDate(format: String = "yyyy-MM-dd"): String = SimpleDateFormat(format).format(this)

fun Date.toTime(format: String = "HH:mm:ss"): String = SimpleDateFormat(format).format(this)

fun Date.toDateTime(format: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(format).format(this)

/**
 * parse throws ParseException when the text does not match the format.
 */
fun String.toDate(format: String = "yyyy-MM-dd HH:mm:ss"): Date = SimpleDateFormat(format).parse(this)

fun Long.betweenDays(to: Long): Long {
  val fromDay = Calendar.getInstance().also {
    it.timeInMillis = this
    it[Calendar.HOUR_OF_DAY] = 0
    it[Calendar.MINUTE] = 0
    it[Calendar.SECOND] = 0
    it[Calendar.MILLISECOND] = 0
  }
  val toDay = Calendar.getInstance().also {
    it.timeInMillis = to
    it[Calendar.HOUR_OF_DAY] = 0
    it[Calendar.MINUTE] = 0
    it[Calendar.SECOND] = 0
    it[Calendar.MILLISECOND] = 0
  }
  // Both ends are cut to local midnight first, so 23:00 to 01:00 the next day counts as 1.
  // Rounding absorbs days of 23 or 25 hours at daylight-saving changes.
  return Math.round((toDay.time.time - fromDay.time.time) / (1000.0 * 60 * 60 * 24))
}

fun Date.betweenDays(to: Date): Long = time.betweenDays(to.time)
