package net.zalledor.shared.schedule

import kotlinx.coroutines.runBlocking
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ward roster and a colleague's row against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class WardRosterTest {
    @Test
    fun wardRosterWeekDayAndColleague() = runBlocking {
        val session = StandIn.session("nurse@alnoor.test").apply { setLanguage("en") }
        val ward = WardRoster(session, Strings.english)
        val d = ward.load("dep-icu")
        assertTrue(ward.readable(d))
        val week = ward.week(d, ward.firstWeek(d), "")
        // The nurse's own row first, as "You", then her seven colleagues.
        assertEquals("emp-102", week.mine?.employeeId)
        assertEquals(Strings.english.get(K.rosterYou), week.mine?.name)
        assertEquals(7, week.rows.size)
        assertTrue(week.mine!!.cells.all { it.code != null })
        // The search narrows the colleagues and keeps the own row; a miss says so.
        assertEquals(listOf("emp-104"), ward.week(d, ward.firstWeek(d), "salim").rows.map { it.employeeId })
        assertEquals(Strings.english.get(K.rosterNoMatch), ward.week(d, ward.firstWeek(d), "nobody").noMatch)
        // Who works today, and a colleague's days from today to the end of the roster.
        val today = ward.daySheet(d, ward.today.toString())
        assertNull(today.empty)
        assertTrue(today.groups.sumOf { it.people.size } >= 3)
        val days = ward.colleague(d, "emp-104")!!
        assertEquals(ward.today.toString(), days.first().iso)
        assertEquals(d.end.toString(), days.last().iso)
        assertEquals(Strings.english.get(K.nurseRosterNotInRoster), ward.colleagueEmpty(d, "emp-202"))
        // Another ward's roster is refused.
        try {
            ward.load("dep-w3")
            fail("another ward's roster opened")
        } catch (_: Failure.Forbidden) {
        }
    }
}
