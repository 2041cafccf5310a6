/*
 * Covers Requests, SwapFlow and Availability through sessions for several roles on the test
 * server. Tests send or seed a request, then read it back through the viewer's own Requests to
 * check states, labels, buckets and the actions left; repeating an action on the same item is
 * checked to fail. Seeded ids such as sw-1, co-1 and lr-1 are used directly, while swap tests pick
 * a shift with shiftWith so the chosen colleague is free that day. Answers are read from ok,
 * toast, close and the refusal fields.
 */
package net.zalledor.shared.requests

import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.zalledor.feature.requests.Load
import net.zalledor.feature.requests.load
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.stubs.server.str
import net.zalledor.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Swaps, the member's requests, cover offers and availability, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    private val s = Strings.of("en")

    /** A future shift of the nurse on a day [colleague] is off. */
    private fun shiftWith(colleague: String): String {
        val rows = StandIn.server.db.rows("assignments")
        // Dates are ISO strings, so comparing the text orders them; being after tomorrow means
        // only shifts at least two days out qualify.
        val after = StandIn.server.db.today().plusDays(1).toString()
        // The first such shift of emp-102 with no row for the colleague on the same date; first
        // throws if there is none.
        return rows.first { a ->
            a.str("employee_id") == "emp-102" && a.str("date")!! > after &&
                rows.none { it.str("employee_id") == colleague && it.str("date") == a.str("date") }
        }.str("id")!!
    }

    @Test
    fun aSwapGoesToAColleagueOffThatDayOnceAndCanBeCancelled() = runBlocking {
        val nurse = StandIn.session("nurse@alnoor.test")
        val flow = SwapFlow(nurse, s)
        val shift = shiftWith("emp-105")
        // With the colleague off that day, the single option is a giveaway to them.
        val option = flow.options(shift, "emp-105", null).giveaways.single()
        val sent = flow.request(shift, option)
        assertEquals(s[K.swapSent], sent.toast)
        // Sending the same shift and option again gives no swap id.
        assertNull(flow.request(shift, option).swapId)
        val cancelled = Requests(nurse, s).cancelSwap(sent.swapId!!)
        // Cancelling answers with close set.
        assertTrue(cancelled.close)
        // A colleague who works that day breaks the rules, and the refusal lists why.
        val rows = StandIn.server.db.rows("assignments")
        val date = rows.first { it.str("id") == shift }.str("date")
        // Another ICU employee working on the same date.
        val busy = rows.first { it.str("date") == date && it.str("employee_id") != "emp-102" && it.str("department_id") == "dep-icu" }
        // The same option aimed at a colleague who is busy is refused with the rules title and at
        // least one violation.
        val refused = flow.request(shift, option.copy(employeeId = busy.str("employee_id")!!))
        assertEquals(s[K.swapRulesRefused], refused.refusalTitle)
        assertTrue(refused.violations.isNotEmpty())
    }

    @Test
    fun myRequestsAreSortedIntoBucketsAndAManagerSeesHersWithoutSwaps() = runBlocking {
        val requests = Requests(StandIn.session("nurse@alnoor.test"), s)
        val approved = requests.mine(InboxFilter.Approved)
        // lr-1 is in Approved and routes to its leave detail; every approved card carries the Good
        // tone.
        assertEquals("/leave/detail/lr-1", approved.single { it.id == "lr-1" }.route)
        assertTrue(approved.all { it.status.tone == Tone.Good })
        // An empty Rejected leave tab gives the no-requests title and body pair.
        assertEquals(s[K.noRequestsInStatus] to s[K.noRequestsInStatusBody], requests.tabEmpty(RequestTab.Leave, InboxFilter.Rejected))
        val head = Requests(StandIn.session("head.nurse@alnoor.test"), s)
        // The head nurse gets no Next tab.
        assertFalse(head.tabs().any { it.first == RequestTab.Next })
        // The manager's in-progress list holds no swap cards.
        assertTrue(Requests(StandIn.session("manager@alnoor.test"), s).mine(InboxFilter.Progress).none { it.kind == "swap" })
    }

    @Test
    fun aPendingNextRosterWishIsWithdrawnOnce() = runBlocking {
        val nurse = StandIn.session("nurse@alnoor.test")
        val form = RequestForm(nurse, s)
        val window = form.load().window!!
        // A duty wish with code E on the window's last open day.
        assertTrue(form.sendRoster(RequestKind.Duty, window.lastOpen, window.lastOpen, "E", "", null, false).ok)
        val requests = Requests(nurse, s)
        // The card found is withdrawable and still in progress.
        val card = requests.tab(RequestTab.Next, InboxFilter.Progress).first { it.canWithdraw && it.code == "E" }
        assertEquals(s[K.requestWithdrawn], requests.withdrawRoster(card.id).toast)
        // A second withdraw fails; the card then shows the withdrawn label in the unfiltered tab.
        assertFalse(requests.withdrawRoster(card.id).ok)
        assertEquals(s[K.requestStateWithdrawn], requests.tab(RequestTab.Next, null).single { it.id == card.id }.status.label)
    }

    @Test
    fun aLeavesDetailGuardsItsMedicalFileAndCancels() = runBlocking {
        val nurse = StandIn.session("nurse@alnoor.test")
        val form = RequestForm(nurse, s)
        val ctx = form.load()
        val day = ctx.window!!.today.plus(DatePeriod(days = 60))
        // A one-day SL leave sixty days out with an image document and the last flag true, which
        // marks the file medical.
        val sent = form.submitLeave(ctx.idByCode.getValue("SL"), day, day, "", null, null, Document("report.jpg", ByteArray(5)), true)
        val requests = Requests(nurse, s)
        val file = requests.leave(sent.sentId!!).files.single()
        assertTrue(file.medical && file.image)
        // The owner gets a URL; the head nurse is refused with the restricted message and no URL.
        assertNotNull(requests.fileUrl(file.id).first)
        assertEquals(null to s[K.leaveAttachmentRestricted], Requests(StandIn.session("head.nurse@alnoor.test"), s).fileUrl(file.id))
        // Cancelling answers ok with the toast and close set; afterwards canCancel is false and a
        // second cancel fails.
        assertEquals(Answer(true, s[K.leaveCancelled], true), requests.cancelLeave(sent.sentId!!))
        assertFalse(requests.leave(sent.sentId!!).canCancel)
        assertFalse(requests.cancelLeave(sent.sentId!!).ok)
    }

    @Test
    fun theColleagueAnswersASwapAndTheRequesterSeesIt() = runBlocking {
        val nurse = Requests(StandIn.session("nurse@alnoor.test"), s)
        // Seeded: a colleague asks the nurse to take a shift.
        assertTrue(nurse.swap("sw-1").canRespond)
        // Accepting sw-1 removes the option to respond, and a later decline fails.
        assertEquals(s[K.swapAcceptedDone], nurse.respond("sw-1", true, null).toast)
        assertFalse(nurse.swap("sw-1").canRespond)
        assertFalse(nurse.respond("sw-1", false, null).ok)
        // The nurse asks a colleague nurse, who declines with a note.
        val flow = SwapFlow(StandIn.session("nurse@alnoor.test"), s)
        val shift = shiftWith("emp-105")
        val id = flow.request(shift, flow.options(shift, "emp-105", null).giveaways.single()).swapId!!
        // The colleague answers through her own session.
        val noura = Requests(StandIn.session("noura.nurse@alnoor.test"), s)
        assertTrue(noura.swap(id).canRespond)
        assertEquals(s[K.swapDeclinedDone], noura.respond(id, false, "I am away").toast)
        val seen = nurse.swap(id)
        assertEquals(s[K.swapStateRejected], seen.status.label)
        // The stopped step's sub-text carries the decline note.
        assertTrue(seen.steps.any { it.stopped && it.sub.orEmpty().contains("I am away") })
        // A rejected swap can't be cancelled.
        assertFalse(seen.canCancel)
    }

    @Test
    fun aSwapTheHeadNurseApprovedShowsEveryStepReached() = runBlocking {
        val nurse = StandIn.session("nurse@alnoor.test")
        // The seeded swap as the server reads once the head nurse has approved it.
        val approved = JsonObject(nurse.api.get("/swap-requests/sw-1") as JsonObject + ("state" to JsonPrimitive("MANAGER_APPROVED")))
        val seen = Requests(nurse, s).swapView(approved)
        assertEquals(s[K.swapStateCompleted], seen.status.label)
        // MANAGER_APPROVED maps to the completed label, with every step done and none stopped or
        // current.
        assertTrue(seen.steps.all { it.done && !it.stopped && !it.current })
    }

    @Test
    fun aCoverOfferIsAcceptedOnceAndThenWaitsForTheHeadNurse() = runBlocking {
        val requests = Requests(StandIn.session("nurse@alnoor.test"), s)
        val offer = requests.offer("co-1")
        // closed is null while the offer is still open.
        assertNull(offer.closed)
        assertEquals("E", offer.code)
        // Accepting answers ok and closes; the offer then reads as awaiting the head nurse, and a
        // second answer fails.
        assertEquals(Answer(true, s[K.offerAcceptedAwaitingToast], true), requests.answerOffer("co-1", true))
        assertEquals(s[K.offerAwaitingHead], requests.offer("co-1").closed)
        assertFalse(requests.answerOffer("co-1", false).ok)
        // load wraps the call, so an unknown offer id comes back as Load.Failed marked gone rather
        // than as a thrown error.
        assertTrue((load(s) { requests.offer("co-none") } as Load.Failed).gone)
    }

    @Test
    fun availabilityKeepsOpenDaysAndReportsLockedOnes() = runBlocking {
        val availability = Availability(StandIn.session("nurse@alnoor.test"), s)
        val days = availability.load().days
        val open = days.first { it.locked == null }
        // Saves one open day as 1 and one locked day as 3; the locked day is left out and counted
        // in the toast.
        val answer = availability.save(mapOf(open.iso to 1, days.first { it.locked != null }.iso to 3))
        assertEquals(s.fill(K.availabilitySavedWithLocked, "count" to "1"), answer.toast)
        // The open day's state reads back as 1.
        assertEquals(1, availability.load().days.single { it.iso == open.iso }.state)
    }
}
