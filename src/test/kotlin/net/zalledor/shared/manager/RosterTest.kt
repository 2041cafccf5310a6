package net.zalledor.shared.manager

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.Strings
import net.zalledor.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The head nurse's roster against the server stand-in: the check, the nurses' requests, the rules. */
@RunWith(RobolectricTestRunner::class)
class RosterTest {
    private val en = Strings.of("en")

    private fun session(email: String) = StandIn.session(email).also { it.api.locale = "en" }

    /** A nurse's wish for a day off in the next roster, filed as the requests area files it. */
    private fun wish(day: String): String = runBlocking {
        val nurse = session("nurse@alnoor.test")
        val row = nurse.api.post("/employees/me/roster-requests", buildJsonObject {
            put("kind", "OFF")
            put("date_from", day)
            put("date_to", day)
        }) as JsonObject
        row.t("id")!!
    }

    @Test
    fun aNursesRequestHoldsUpTheCheckUntilTheHeadLeavesItOutOrAnswersIt() = runBlocking {
        val head = HeadRoster(session("head.nurse@alnoor.test"), en)
        val dept = head.dept!!
        val setup = head.setup(dept)
        val first = wish(setup.next.start)
        val second = wish(setup.next.end)
        val check = head.check(dept, setup)
        // The waiting requests are a note, not a blocker: the roster can still be made.
        assertTrue(check.ready)
        val cause = check.notes.single()
        // Other tests' requests may wait too: this test reads its own two.
        assertEquals(listOf(first, second), head.filesOf(cause).filter { it == first || it == second })
        assertEquals("/m/roster/temporary", cause.fixes.single().route)
        // Leaving one out takes it off the note; the other is answered on the temporary page.
        val after = head.drop(dept, setup, listOf(first)).getOrThrow()!!
        assertEquals(listOf(second), head.filesOf(after.notes.single()).filter { it == first || it == second })
        val temporary = Temporary(session("head.nurse@alnoor.test"), en)
        val item = temporary.load(dept).pending.single { it.id == second }
        assertFalse(temporary.reject(item.id, " ").ok)
        assertTrue(temporary.reject(item.id, "The ward is short that day.").ok)
        assertTrue(head.check(dept, setup).notes.none { second in head.filesOf(it) })
        // Decided once, a request can't be decided again.
        assertFalse(temporary.accept(item.id).ok)
    }

    @Test
    fun aNurseCanNeitherReadTheSetupNorChangeTheWardsRules() = runBlocking {
        val nurse = session("nurse@alnoor.test")
        val roster = HeadRoster(nurse, en)
        assertNull(roster.dept)
        try {
            roster.setup("dep-icu")
            fail("a nurse read the roster setup")
        } catch (e: Failure.Forbidden) {
        }
        // Nor switch a ward rule off, even with the rule in hand.
        val rules = WardRules(nurse, en).apply { last = HeadRoster(session("head.nurse@alnoor.test"), en).rules.load("dep-icu") }
        assertFalse(rules.toggle("dep-icu", "single_night_block_share", false).ok)
    }

    @Test
    fun theLiveRosterIsThatOfThePeriodAskedForElseTheCurrentOne() = runBlocking {
        val session = session("head.nurse@alnoor.test")
        val head = HeadRoster(session, en)
        val dept = head.dept!!
        // The next period's roster, made (or found) as the hub makes it before generating.
        val next = head.setup(dept).next
        head.scheduleFor(dept, next)
        val live = LiveRoster(session, en)
        val asked = live.load(dept, next.start)
        assertEquals(next.start, asked.periodStart)
        assertEquals("Upcoming", live.periodKind(asked))
        val current = live.load(dept, null)
        assertEquals("Current", live.periodKind(current))
        assertTrue(current.periodStart != next.start)
    }
}
