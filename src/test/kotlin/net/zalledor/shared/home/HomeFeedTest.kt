package net.zalledor.shared.home

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.zalledor.shared.l10n.Strings
import net.zalledor.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The nurse's Home read from the server stand-in, and the handover its shift lead writes. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    private val en = Strings.of("en")

    private fun feed(email: String) = HomeFeed(StandIn.session(email).also { it.api.locale = "en" }, en)

    @Test
    fun nurseHomeShowsHerShiftWardTeamChangesAndWhatNeedsHer() = runBlocking {
        val v = feed("nurse@alnoor.test").view()
        assertFalse(v.forbidden || v.nothing)
        // Her next shift; she leads it (first of its nurses in the charge order).
        val next = v.nextShift!!
        assertTrue(next.code in setOf("D", "E", "N"))
        assertEquals("In charge", next.leadMark)
        // The ward now and next, each with someone on it.
        assertTrue(v.now!!.people.isNotEmpty() && v.next!!.people.isNotEmpty())
        // Her team is her shift, with her in it, marked.
        val me = v.team!!.people.single { it.isMe }
        assertEquals("You · In charge", me.detail)
        // The seeded change to her schedule.
        assertEquals("Your schedule was updated", v.changed!!.title)
        assertEquals("/schedule", v.changed!!.route)
        // Her leave decided yesterday needs a look.
        val leave = v.rows.single { it.route == "/leave/detail/lr-h4" }
        assertEquals("Your leave was approved", leave.title)
        assertNull(v.dutyError ?: v.urgentError ?: v.changesError ?: v.nextShiftError ?: v.teamError)
    }

    @Test
    fun anAccountWithoutAWardIsForbiddenHome() = runBlocking {
        assertTrue(feed("manager@alnoor.test").view().forbidden)
    }

    @Test
    fun theShiftLeadWritesTheHandoverAndSeesItBack() = runBlocking {
        val nurse = feed("nurse@alnoor.test")
        nurse.view()
        assertTrue(nurse.canWriteHandover)
        // An empty note is refused with the server's message.
        val empty = nurse.saveHandover("   ")
        assertFalse(empty.ok)
        assertEquals("Write the handover first.", empty.toast)
        assertTrue(nurse.saveHandover("Bed 4: watch the drain output.").ok)
        nurse.view()
        assertEquals("Bed 4: watch the drain output.", nurse.handoverOut)
    }

    @Test
    fun aZoneLeftWhileItLoadsEndsWithoutAFailure() = runBlocking {
        val session = StandIn.session("nurse@alnoor.test").also { it.api.locale = "en" }
        var answer: Result<NextShiftAnswer>? = null
        val read = launch(start = CoroutineStart.UNDISPATCHED) { answer = HomeFeed(session, en).attemptNextShift(session.api) }
        read.cancelAndJoin()
        assertNull(answer)
    }
}
