/*
 * Converts between London wall-clock times, yyyyMMdd date strings, epoch milliseconds and GTFS
 * time-of-day strings, with all zone work using the shared ZONE so that epochMillis and fromEpoch
 * round-trip.
 */
package com.melvora.app.util

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Time helpers. All times are interpreted in the London zone (Europe/London). */
object TimeUtils {

    val ZONE: ZoneId = ZoneId.of("Europe/London")

    private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

    fun localNow(): LocalDateTime = LocalDateTime.now(ZONE)

    fun todayString(): String = LocalDate.now(ZONE).format(DATE)

    fun dateString(date: LocalDate): String = date.format(DATE)

    /**
     * Returns null rather than throwing when the text does not match the eight-digit pattern.
     */
    fun parseDate(s: String): LocalDate? = runCatching {
        LocalDate.parse(s, DATE)
    }.getOrNull()

    /**
     * Converts a GTFS time-of-day string ("HH:MM:SS", with hours possibly >= 24 for
     * after-midnight times) into seconds since midnight of the service day.
     */
    fun gtfsTimeToSeconds(t: String): Int {
        // Blank input gives 0, and missing or non-numeric fields count as 0, so "25:10" yields
        // 25*3600 + 10*60 = 90600.
        if (t.isBlank()) return 0
        val parts = t.trim().split(':')
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val s = parts.getOrNull(2)?.toIntOrNull() ?: 0
        return h * 3600 + m * 60 + s
    }

    fun secondsToHm(sec: Int): String {
        // Wraps the value into a single day and lifts negatives, so 90600 becomes 4200 ("01:10")
        // and -60 becomes 86340 ("23:59").
        var s = sec % 86400
        if (s < 0) s += 86400
        val h = s / 3600
        val m = (s % 3600) / 60
        return "%02d:%02d".format(h, m)
    }

    fun secondsSinceMidnight(dt: LocalDateTime): Int =
        dt.hour * 3600 + dt.minute * 60 + dt.second

    fun dayOfWeek(date: LocalDate): DayOfWeek = date.dayOfWeek

    fun epochMillis(dt: LocalDateTime): Long = dt.atZone(ZONE).toInstant().toEpochMilli()

    fun fromEpoch(millis: Long): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZONE)
}
