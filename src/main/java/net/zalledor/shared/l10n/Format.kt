/*
 * Formats dates, times, ranges, relative times and localized names for the chosen language. Day,
 * month and weekday names come from the platform's locale data for Strings.lang, with Western
 * digits; "AM"/"PM" and the relative-time phrases come from the catalog (timeAm, timePm, agoNow,
 * agoMinutes, agoHours, agoDays and notifYesterday, the last three filled with {count}). Dates in
 * server form are ISO days or instants; parseDay reads the leading day of either.
 */
package net.zalledor.shared.l10n

import java.time.Month
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toJavaDayOfWeek
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toLocalDateTime

/** Display formatting shared by every screen. */
object Format {
    /** The parts that are present, joined by a middle dot; empty when none is. */
    fun dotLine(parts: List<String?>): String = parts.filterNot { it.isNullOrBlank() }.joinToString(" · ")

    /** The first name that is present; callers pass the active language's variant first. */
    fun localizedName(vararg names: String?): String? = names.firstOrNull { !it.isNullOrBlank() }

    /** The calendar day an ISO day or instant starts with; null when absent or unreadable. */
    fun parseDay(iso: String?): LocalDate? = iso?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

    /** The ISO day of [at] in UTC, as a date picker reports its choice. */
    fun day(at: Instant): String = at.toLocalDateTime(TimeZone.UTC).date.toString()

    /** Two digits, zero-padded: 5 gives "05". */
    fun two(n: Int): String = n.toString().padStart(2, '0')

    /** "Mon 5 Jan 2025", or "5 Jan 2025" without [weekday]; empty for no day. */
    fun date(d: LocalDate?, s: Strings, weekday: Boolean = true): String =
        d?.let { pattern(if (weekday) "EEE d MMM y" else "d MMM y", s).format(it.toJavaLocalDate()) }.orEmpty()

    /** An ISO day or instant as [date]; unreadable text comes back as it is. */
    fun dateIso(iso: String?, s: Strings): String = parseDay(iso)?.let { date(it, s) } ?: iso.orEmpty()

    /** "5 – 11 Jan 2025", "28 Dec 2024 – 3 Jan 2025"; one day alone when both ends are the same. */
    fun dateRange(from: LocalDate, to: LocalDate, s: Strings): String {
        if (from == to) return date(from, s, false)
        val first = when {
            from.year != to.year -> "d MMM y"
            from.month != to.month -> "d MMM"
            else -> "d"
        }
        return pattern(first, s).format(from.toJavaLocalDate()) + " – " + date(to, s, false)
    }

    /** [dateRange] of two ISO days; one readable end alone gives that day, none gives "". */
    fun dateRangeIso(from: String?, to: String?, s: Strings): String {
        val a = parseDay(from)
        val b = parseDay(to)
        return if (a != null && b != null) dateRange(a, b, s) else date(a ?: b, s, false)
    }

    /** "January 2025"; [month] runs from 1. */
    fun monthYear(year: Int, month: Int, s: Strings): String =
        pattern("LLLL y", s).format(YearMonth.of(year, month))

    /** "January"; [month] runs from 1. */
    fun monthName(month: Int, s: Strings): String =
        Month.of(month).getDisplayName(TextStyle.FULL_STANDALONE, locale(s))

    fun weekday(d: DayOfWeek, s: Strings): String = d.toJavaDayOfWeek().getDisplayName(TextStyle.FULL, locale(s))

    fun weekdayShort(d: DayOfWeek, s: Strings): String = d.toJavaDayOfWeek().getDisplayName(TextStyle.SHORT, locale(s))

    /** The short weekday heads of a month grid, Sunday first. */
    fun weekHeads(s: Strings): List<String> =
        (listOf(DayOfWeek.SUNDAY) + DayOfWeek.entries.dropLast(1)).map { weekdayShort(it, s) }

    /** A "H:MM" clock on the 12-hour dial: "20:05" gives "8:05 PM"; other text comes back as it is. */
    fun clockLabel(hhmm: String, s: Strings): String {
        val h = hhmm.substringBefore(':').toIntOrNull()
        val m = hhmm.substringAfter(':', "").take(2).toIntOrNull()
        if (h == null || m == null || h !in 0..23) return hhmm
        return "${if (h % 12 == 0) 12 else h % 12}:${two(m)} ${s[if (h < 12) K.timeAm else K.timePm]}"
    }

    /**
     * "07:00–15:00" from two server clocks; an overnight shift gets "+1" on its end. Right-to-left
     * languages get it inside a left-to-right isolate.
     */
    fun shiftTime(start: String?, end: String?, overnight: Boolean, s: Strings): String {
        val text = listOfNotNull(start?.take(5), end?.take(5)?.let { if (overnight) "$it +1" else it }).joinToString("–")
        return if (s.isRtl && text.isNotEmpty()) "\u2066$text\u2069" else text
    }

    /** The day and clock of [at] in the device's zone: "5 Jan 2025, 8:05 PM". */
    fun stamp(at: Instant, s: Strings): String {
        val local = at.toLocalDateTime(TimeZone.currentSystemDefault())
        return date(local.date, s, false) + (if (s.isRtl) "، " else ", ") +
            clockLabel("${local.hour}:${two(local.minute)}", s)
    }

    /**
     * How long ago [at] was: now, minutes, hours, yesterday, days for under a week, then the day
     * itself.
     */
    fun relativeTime(at: Instant, s: Strings, now: Instant = Clock.System.now()): String {
        val gone = now - at
        return when {
            gone.inWholeMinutes < 1 -> s[K.agoNow]
            gone.inWholeHours < 1 -> s.fill(K.agoMinutes, "count" to gone.inWholeMinutes)
            gone.inWholeDays < 1 -> s.fill(K.agoHours, "count" to gone.inWholeHours)
            gone.inWholeDays == 1L -> s[K.notifYesterday]
            gone.inWholeDays < 7 -> s.fill(K.agoDays, "count" to gone.inWholeDays)
            else -> date(at.toLocalDateTime(TimeZone.currentSystemDefault()).date, s, false)
        }
    }

    /** [relativeTime] of a server instant; null when absent or unreadable. */
    fun ago(iso: String?, s: Strings): String? =
        iso?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { relativeTime(it, s) }

    /** [text] with every ISO day (and any time after it) in it written as [date]; other text stays. */
    fun readerDates(text: String, s: Strings): String =
        ISO_DAY.replace(text) { m -> parseDay(m.value)?.let { date(it, s, false) } ?: m.value }

    private val ISO_DAY = Regex("""\d{4}-\d{2}-\d{2}(T[0-9:.]+(Z|[+-]\d{2}:?\d{2})?)?""")

    private fun locale(s: Strings): Locale = Locale.forLanguageTag(s.lang)

    private fun pattern(p: String, s: Strings): DateTimeFormatter = DateTimeFormatter.ofPattern(p, locale(s))
}
