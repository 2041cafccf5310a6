/*
 * Drives RequestForm for a nurse, a manager and a head nurse through sessions on the test server:
 * which request kinds and swap entry are offered, leave previews and sends, resubmitting a
 * returned leave, and next-roster and in-roster wishes. Most tests start with load, whose context
 * gives the open window (today, first and last open day, off days left, published days) and leave
 * type ids by code. Results are read from ok, error, toasts and sentId, and some checks reach into
 * the server's assignments table or call the API as another role to see where a request landed.
 */
package net.zalledor.shared.requests

import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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

/** Sending leave and next-roster wishes through RequestForm, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RequestFormTest {
    /**
     * Strings for the "en" language code; expected texts are taken from it by key.
     */
    private val s = Strings.of("en")

    /** The nurse's shifts, by day, from the stand-in's laid-out roster. */
    private fun shifts(employee: String) = StandIn.server.db.rows("assignments")
        .filter { it.str("employee_id") == employee }.associateBy { LocalDate.parse(it.str("date")!!) }

    @Test
    fun theRequestSheetOffersASwapOnlyWithItsPermissionAndNextRosterOnlyOnARoster() = runBlocking {
        val nurse = RequestForm(StandIn.session("nurse@alnoor.test"), s)
        val manager = RequestForm(StandIn.session("manager@alnoor.test"), s)
        // Only the nurse gets the swap entry on the request sheet; the manager gets null.
        assertEquals("swap", nurse.sheetSwap?.id)
        assertNull(manager.sheetSwap)
        // The nurse, who is on a roster, is offered every kind; the manager only Leave.
        assertEquals(RequestKind.entries, nurse.kinds(nurse.load()))
        assertEquals(listOf(RequestKind.Leave), manager.kinds(manager.load()))
    }

    @Test
    fun leaveIsPreviewedSentWithItsDocumentAndReachesTheHeadNurse() = runBlocking {
        val form = RequestForm(StandIn.session("nurse@alnoor.test"), s)
        val ctx = form.load()
        // Known codes first, COMP last and only with a balance left (the nurse has two days).
        assertEquals("COMP", ctx.idByCode.entries.last().key)
        // A two-day annual leave forty days ahead previews with no error and unblocked, then is
        // sent with a ten-byte document.
        val day = ctx.window!!.today.plus(DatePeriod(days = 40))
        val al = ctx.idByCode.getValue("AL")
        val (preview, error) = form.preview(al, day, day.plus(DatePeriod(days = 1)), "", false, null)
        assertNull(error)
        assertFalse(preview!!.blocked)
        val sent = form.submitLeave(al, day, day.plus(DatePeriod(days = 1)), "Trip", null, null, Document("note.pdf", ByteArray(10)), false)
        // The error is passed as the assert message, so a failed send shows its reason.
        assertTrue(sent.error, sent.ok)
        // Two toasts in order: the attachment one first, then the sent one.
        assertEquals(listOf(s[K.photoAttached], s[K.leaveSentTitle]), sent.toasts)
        val head = StandIn.session("head.nurse@alnoor.test")
        // The head nurse's submitted queue for the ward holds the new id, showing the leave was
        // routed there.
        val queue = head.api.get("/leave-requests", mapOf("department_id" to "dep-icu", "state" to "SUBMITTED")) as JsonObject
        assertTrue(queue.getValue("data").jsonArray.any { it.jsonObject.getValue("id").jsonPrimitive.content == sent.sentId })
        // The sent document appears on the leave's detail under its own name.
        assertEquals(listOf("note.pdf"), Requests(StandIn.session("nurse@alnoor.test"), s).leave(sent.sentId!!).files.map { it.name })
    }

    @Test
    fun leaveRefusalsShowTheFormsOwnTexts() = runBlocking {
        val form = RequestForm(StandIn.session("nurse@alnoor.test"), s)
        val ctx = form.load()
        val today = ctx.window!!.today
        // With no type id there is no preview, only the incomplete message.
        assertEquals(null to s[K.leaveIncomplete], form.preview(null, today, today, "", false, null))
        // Forty days of annual leave pass the balance: the preview is blocked, and so is the send.
        val far = today.plus(DatePeriod(days = 100))
        val al = ctx.idByCode.getValue("AL")
        assertTrue(form.preview(al, far, far.plus(DatePeriod(days = 39)), "", false, null).first!!.blocked)
        // The send makes the same balance check as the preview and fails as well.
        assertFalse(form.submitLeave(al, far, far.plus(DatePeriod(days = 39)), "", null, null, null, false).ok)
        // An emergency leave for a shift that has begun, or for someone else's shift.
        val el = ctx.idByCode.getValue("EL")
        // One of the nurse's own shifts dated before today; the emergency leave names it by id and
        // date.
        val (past, shift) = shifts("emp-102").entries.first { it.key < today }
        assertEquals(s[K.shiftEmergencyLeaveStarted], form.submitLeave(el, past, past, "", null, shift.str("id")!! to past, null, false).error)
        // A future shift of another employee, so the check against the nurse's roster refuses it.
        val (other, hers) = shifts("emp-103").entries.first { it.key > today }
        assertEquals(s[K.leaveNotOnRoster], form.submitLeave(el, other, other, "", null, hers.str("id")!! to other, null, false).error)
    }

    @Test
    fun aReturnedLeaveIsResubmittedWithNewDays() = runBlocking {
        val nurse = StandIn.session("nurse@alnoor.test")
        val form = RequestForm(nurse, s)
        // lr-3 is a returned leave seeded for this nurse; returned gives its type, dates and note
        // to refill the form.
        val returned = form.returned("lr-3")
        assertEquals("Wedding in the family", returned.note)
        val from = returned.from!!.plus(DatePeriod(days = 15))
        // Passing returned.id resubmits the same request instead of creating one, so sentId stays
        // null and the leave is no longer marked returned.
        val sent = form.submitLeave(returned.typeId!!, from, from, returned.note, returned.id, null, null, false)
        assertTrue(sent.error, sent.ok)
        assertNull(sent.sentId)
        assertFalse(Requests(nurse, s).leave("lr-3").returned)
    }

    @Test
    fun aDayOffIsCountedAgainstTheWindowAndADutyNeedsItsShift() = runBlocking {
        val form = RequestForm(StandIn.session("nurse@alnoor.test"), s)
        val window = form.load().window!!
        // Two days into the open window, so the off day counts against it.
        val day = window.firstOpen.plus(DatePeriod(days = 2))
        assertTrue(form.sendRoster(RequestKind.Off, day, day, null, "", null, false).ok)
        // Exactly one off day is used, so the count drops by one.
        assertEquals(window.offDaysLeft!! - 1, form.load().window!!.offDaysLeft)
        val late = window.lastOpen.plus(DatePeriod(days = 1))
        // A day past lastOpen lies outside the window and is refused.
        assertFalse(form.sendRoster(RequestKind.Off, late, late, null, "", null, false).ok)
        // A duty wish with no shift code is incomplete.
        assertEquals(s[K.leaveIncomplete], form.sendRoster(RequestKind.Duty, day, day, null, "", null, false).error)
        // An avoid wish over four days with code N and a note is accepted.
        assertTrue(form.sendRoster(RequestKind.Avoid, day, day.plus(DatePeriod(days = 3)), "N", "Exams", null, false).ok)
    }

    @Test
    fun anInRosterWishIsCheckedAgainstThePublishedRoster() = runBlocking {
        val form = RequestForm(StandIn.session("nurse@alnoor.test"), s)
        val ctx = form.load()
        val today = ctx.window!!.today
        // The earliest future shift of the nurse on a published day, so a wish for it is
        // in-roster.
        val day = shifts("emp-102").keys.filter { it > today && ctx.window!!.isPublished(it) }.min()
        assertTrue(form.inRoster(RequestKind.Off, ctx, day, day))
        val off = form.inRosterImpact(RequestKind.Off, day, null)
        assertNotNull(off.offLeft)
        // The first half of sendHold's answer is true exactly when the impact did not allow the
        // wish.
        assertEquals(!off.allowed, form.sendHold(RequestKind.Off, false, day, day, null, null, true, off).first)
        // She already works that day, so a duty on it is refused by a hard finding.
        val duty = form.inRosterImpact(RequestKind.Duty, day, "D")
        assertFalse(duty.allowed)
        assertTrue(duty.findings.any { it.hard })
    }
}
