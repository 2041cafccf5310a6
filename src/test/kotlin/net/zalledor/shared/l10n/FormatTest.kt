/*
 * Checks the Format helpers against the English and Arabic catalogs. They cover dates, ranges,
 * month titles, week heads, shift times, clock labels and relative times. The relative-time cases
 * pass a fixed now, and the clock and relative-time expectations are built from the catalog's own
 * keys through get and fill. Those cases therefore hold for each language in the loop.
 */
package net.zalledor.shared.l10n

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dates, ranges, times and relative times as English and Arabic readers see them. */
@RunWith(RobolectricTestRunner::class)
class FormatTest {
    /**
     * 6 January 2025 is a Monday, which the weekday assertions rely on.
     */
    private val monday = LocalDate(2025, 1, 6)

    @Test
    fun datesAndRangesInEnglish() {
        val en = Strings.english
        assertEquals("Mon 6 Jan 2025", Format.date(monday, en))
        assertEquals("6 Jan 2025", Format.date(monday, en, weekday = false))
        // The ISO instant is shown as the date 6 Jan, with its time dropped.
        assertEquals("Mon 6 Jan 2025", Format.dateIso("2025-01-06T22:30:00Z", en))
        // Text that does not parse as a date is returned unchanged.
        assertEquals("soon", Format.dateIso("soon", en))
        // 30 February is rejected, not rolled into March.
        assertNull(Format.parseDay("2025-02-30"))
        // Within one month, the month and year are written once, after the end day.
        assertEquals("6 – 12 Jan 2025", Format.dateRange(monday, LocalDate(2025, 1, 12), en))
        // Across a year boundary, both ends are written in full.
        assertEquals("28 Dec 2024 – 3 Jan 2025", Format.dateRangeIso("2024-12-28", "2025-01-03", en))
        // A null end gives the single date.
        assertEquals("6 Jan 2025", Format.dateRangeIso("2025-01-06", null, en))
        assertEquals("January 2025", Format.monthYear(2025, 1, en))
        // Week heads start on Sunday.
        assertEquals(listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"), Format.weekHeads(en))
        // The overnight flag appends "+1", and the seconds are dropped.
        assertEquals("19:00–07:00 +1", Format.shiftTime("19:00:00", "07:00:00", true, en))
        // Dates inside free text are rewritten, whether they are plain days or full instants.
        assertEquals("Leave 6 Jan 2025 to 7 Jan 2025, 3 days", Format.readerDates("Leave 2025-01-06 to 2025-01-07T00:00:00Z, 3 days", en))
    }

    @Test
    fun datesInArabicKeepWesternDigitsAndIsolateTimes() {
        val ar = Strings.arabic
        assertEquals("الاثنين 6 يناير 2025", Format.date(monday, ar))
        assertEquals("28 يناير – 3 فبراير 2025", Format.dateRange(LocalDate(2025, 1, 28), LocalDate(2025, 2, 3), ar))
        assertEquals("يناير 2025", Format.monthYear(2025, 1, ar))
        assertEquals("الأحد", Format.weekHeads(ar).first())
        // In Arabic the time is wrapped in the Unicode left-to-right isolate and pop directional
        // isolate marks, so the digits keep their order in right-to-left text.
        assertEquals("\u206607:00–15:00\u2069", Format.shiftTime("07:00", "15:00", false, ar))
    }

    @Test
    fun clocksAndRelativeTimesComeFromTheCatalog() {
        val now = Instant.parse("2025-01-20T12:00:00Z")
        for (s in listOf(Strings.english, Strings.arabic)) {
            // 20:05 becomes 8:05 with the PM word, and 0:00 becomes 12:00 with the AM word.
            assertEquals("8:05 ${s[K.timePm]}", Format.clockLabel("20:05", s))
            assertEquals("12:00 ${s[K.timeAm]}", Format.clockLabel("0:00", s))
            assertEquals(s[K.agoNow], Format.relativeTime(now - 30.seconds, s, now))
            assertEquals(s.fill(K.agoMinutes, "count" to 5), Format.relativeTime(now - 5.minutes, s, now))
            assertEquals(s.fill(K.agoHours, "count" to 3), Format.relativeTime(now - 3.hours, s, now))
            // 30 hours back falls on the previous day and reads as "yesterday" rather than as
            // hours.
            assertEquals(s[K.notifYesterday], Format.relativeTime(now - 30.hours, s, now))
            assertEquals(s.fill(K.agoDays, "count" to 3), Format.relativeTime(now - 3.days, s, now))
            // At 10 days the relative form gives way to the plain date without a weekday: 20 Jan
            // minus 10 is 10 Jan.
            assertEquals(Format.date(LocalDate(2025, 1, 10), s, false), Format.relativeTime(now - 10.days, s, now))
        }
    }
}
