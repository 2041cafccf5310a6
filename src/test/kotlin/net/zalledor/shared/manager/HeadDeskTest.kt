package net.zalledor.shared.manager

import kotlinx.coroutines.runBlocking
import net.zalledor.shared.api.Failure
import net.zalledor.shared.home.HomeFeed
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

/** The head nurse's desk against the server stand-in: what needs her, the duty board, cover, leave. */
@RunWith(RobolectricTestRunner::class)
class HeadDeskTest {
    private val en = Strings.of("en")

    private fun session(email: String) = StandIn.session(email).also { it.api.locale = "en" }

    private fun desk(email: String = "head.nurse@alnoor.test") = HeadDesk(session(email), en)

    @Test
    fun theDeskListsWhatNeedsTheHeadAndTheWaitingCount() = runBlocking {
        val desk = desk()
        val dept = desk.dept!!
        val urgent = desk.urgent(dept)
        // A nurse on leave leaves her shift short; the item finds cover and opens the short view.
        val short = urgent.first { it.short != null }
        assertTrue(short.canFind && short.tone == Tint.bad && short.route == null)
        assertEquals("/m/request/leave/lr-h5", urgent.single { it.title == "Emergency leave" }.route)
        assertTrue(urgent.any { it.route == "/m/request/leave/lr-h2" })
        assertTrue(desk.waiting(dept) >= 2)
        // A nurse has no desk: her reads are refused.
        try {
            desk("nurse@alnoor.test").urgent(dept)
            fail("a nurse read the head's desk")
        } catch (e: Failure.Forbidden) {
        }
        assertEquals(0, desk("nurse@alnoor.test").waiting(dept))
    }

    @Test
    fun theHeadPutsANurseInChargeAndAStaleCardIsRefused() = runBlocking {
        val desk = desk()
        val board = desk.duty(desk.dept!!)
        val card = listOfNotNull(board.now, board.next, board.previous)
            .first { c -> c.members.none { it.employeeId == "emp-102" } && c.members.any { it.canMakeLead } }
        val member = card.members.first { it.canMakeLead }
        val done = desk.makeLead(card, member, "She knows this unit best.")
        assertTrue(done.ok)
        assertEquals("Shift lead changed.", done.toast)
        val after = desk.duty(desk.dept!!).let { listOfNotNull(it.now, it.next, it.previous) }.single { it.title == card.title }
        assertEquals(member.name, after.inCharge)
        // The card read before the change names an older version of the roster.
        val stale = desk.makeLead(card, card.members.first { it.employeeId != member.employeeId }, "Changing it back again.")
        assertFalse(stale.ok)
        assertEquals("The roster changed in the meantime. Refresh and try again.", stale.toast)
    }

    @Test
    fun coverIsOfferedOnceToChosenNursesAndReachesThem() = runBlocking {
        val desk = desk()
        val dept = desk.dept!!
        // The furthest short shift: one today may have begun already, and a begun shift's offer reaches no one.
        val item = desk.urgent(dept).last { it.canFind }
        val candidates = desk.candidates(dept, item)
        assertTrue(candidates.first().recommended)
        val aisha = candidates.single { it.employeeId == "emp-102" }
        val none = desk.offer(dept, item, emptyList())
        assertFalse(none.ok)
        assertEquals("Pick at least one nurse.", none.toast)
        val sent = desk.offer(dept, item, listOf(aisha.employeeId))
        assertTrue(sent.ok && sent.close)
        assertEquals("Offer sent to 1 nurse.", sent.toast)
        // Offering the same shift again counts as done, silently; the item now shows its offer.
        val again = desk.offer(dept, item, listOf(aisha.employeeId))
        assertTrue(again.ok && again.close)
        assertNull(again.toast)
        val offered = desk.urgent(dept).single { it.key == item.key }
        assertFalse(offered.canFind)
        assertTrue(offered.offerLine!!.startsWith("Offered to 1"))
        // The nurse finds the offer among what needs her, beside the seeded one.
        val row = HomeFeed(session("nurse@alnoor.test"), en).view().rows.single { it.title == "Shift offer" && it.route!!.startsWith("/offer/cov-") }
        assertTrue(row.needsYou)
    }

    @Test
    fun theStaffLeaveBoardGroupsWhoIsAwayAndIsTheHeadsOnly() = runBlocking {
        val board = desk().staffLeave("dep-icu")
        assertEquals(listOf("Today", "Starting this week", "Starting later"), board.groups.map { it.title })
        assertEquals(listOf("Salim Al Kindi"), board.groups[0].rows.map { it.name })
        // Pending requests lead their group (other tests may add their own), Fatma's among them.
        val later = board.groups[2].rows
        assertTrue(later.first().pending)
        assertTrue(later.takeWhile { it.pending }.any { it.name == "Fatma Al Rawahi" })
        assertEquals(board.groups.sumOf { it.rows.size }, board.count)
        try {
            desk("nurse@alnoor.test").staffLeave("dep-icu")
            fail("a nurse read the staff-leave board")
        } catch (e: Failure.Forbidden) {
        }
    }
}
