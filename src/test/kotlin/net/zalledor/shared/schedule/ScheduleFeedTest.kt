package net.zalledor.shared.schedule

import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.stubs.server.str
import net.zalledor.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The nurse's own schedule and a shift's detail against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScheduleFeedTest {
    private fun feed() = ScheduleFeed(StandIn.session("nurse@alnoor.test").apply { setLanguage("en") }, Strings.english)

    @Test
    fun myScheduleByWeekMonthAndList() = runBlocking {
        val feed = feed()
        val mine = feed.mine()
        assertTrue(mine.published)
        val start = feed.firstWeek(mine)
        val week = feed.week(mine, start, feed.monthsFor(start), feed.changedDays())
        assertEquals(7, week.size)
        // Every day of the published week has a shift or a day off; a shift opens its detail.
        assertTrue(week.all { !it.chipIsPlaceholder })
        val worked = week.first { it.assignmentId != null }
        assertTrue(worked.chip in setOf("M", "E", "N"))
        assertEquals(mine.shifts.size, feed.list(mine).size)
        val grid = feed.monthGridOf(feed.firstOfThisMonth())
        assertTrue(grid.cells.any { it.isToday && it.code != null })
        // A month out of range is refused by the server, not shown as an empty month.
        try {
            feed.month(2025, 13)
            fail("month 13 answered")
        } catch (e: Failure.Domain) {
            assertEquals("VALIDATION_FAILED", e.code)
        }
    }

    @Test
    fun shiftDetailOffersSwapAndEmergencyLeaveByWhenTheShiftIs() = runBlocking {
        val feed = feed()
        val shifts = feed.mine().shifts
        val today = feed.today
        fun on(d: LocalDate) = shifts.firstOrNull { it.date == d.toString() }
        val later = shifts.first { LocalDate.parse(it.date) > today.plus(DatePeriod(days = 2)) }
        val detail = feed.shift(later.assignmentId)
        assertEquals(later.code, detail.code)
        assertEquals(SwapAction(null, null), detail.swap)
        assertEquals(Strings.english.get(K.shiftEmergencyLeaveNotCurrent), detail.emergency?.blocked)
        // Tomorrow's shift takes emergency leave; a past one neither swaps nor takes it.
        on(today.plus(DatePeriod(days = 1)))?.let { assertNull(feed.shift(it.assignmentId).emergency?.blocked) }
        val past = feed.shift(shifts.first { LocalDate.parse(it.date) < today }.assignmentId)
        assertEquals(Strings.english.get(K.swapBlockedPast), past.swap?.blocked)
        assertEquals(Strings.english.get(K.shiftEmergencyLeaveStarted), past.emergency?.blocked)
        // Another ward's shift is not the nurse's to see.
        val other = StandIn.server.db.rows("assignments").first { it.str("department_id") == "dep-w3" }
        try {
            feed.shift(other.str("id")!!)
            fail("another ward's shift opened")
        } catch (e: Failure.Forbidden) {
            assertNotNull(e)
        }
        assertFalse(feed.upcoming(past.assignmentId))
        // Who works a shift with the nurse, the one in charge starred.
        val team = shifts.map { feed.shift(it.assignmentId) }.first { it.colleagues.isNotEmpty() }
        assertTrue(team.inCharge || team.colleagues.first().inCharge)
    }
}
