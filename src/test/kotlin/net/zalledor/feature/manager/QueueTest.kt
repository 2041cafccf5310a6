package net.zalledor.feature.manager

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.manager.listRows
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import net.zalledor.testing.deviceSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The requests queue and its decisions and the cover chain, through MainActivity on the server
 * stand-in: what a nurse or a registrant sends in the run (through her own session) waits in the
 * head nurse's or the manager's queue, and the decision reaches the request, the roster where it
 * should, and her notifications.
 */
@RunWith(RobolectricTestRunner::class)
class QueueTest {
    /** The nurse's own session on the device's server stand-in. */
    private fun nurse(email: String = "nurse@alnoor.test"): Session = deviceSession(email)

    /** A new registrant, [first] Haddad, who asks to join [ward] as a staff nurse; her session. */
    private fun registrant(first: String, civil: String, ward: String): Session = nurse("${first.lowercase()}@mail.test").apply {
        runBlocking {
            api.put("/accounts/me/profile", buildJsonObject {
                put("first_name", first); put("last_name", "Haddad"); put("gender", "FEMALE"); put("residency", "OMANI")
                put("civil_number", civil); put("employee_number", civil.takeLast(5)); put("phone_country", "OM"); put("phone_national", "9${civil.take(7)}")
            })
            api.put("/accounts/me/workplace", buildJsonObject { put("hospital_id", "hos-noor") })
        }
        send("/accounts/me/verification-requests", buildJsonObject {
            put("job_code", "RN"); put("department_id", ward); put("phone_country", "OM"); put("phone_national", "9${civil.take(7)}")
        })
    }

    private fun Session.send(path: String, body: JsonObject? = null, get: Boolean = false): JsonElement = runBlocking {
        try {
            if (get) api.get(path, mapOf("page_size" to "100")) else api.post(path, body)
        } catch (f: Failure.Domain) {
            throw AssertionError("$path: ${f.code} ${f.serverMessage}")
        }
    }

    private fun Session.notices() = send("/notifications", get = true).listRows().map { it["event_type"]?.jsonPrimitive?.content }

    private fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content

    private fun Session.shifts() = (send("/employees/me/schedule", get = true) as JsonObject)["shifts"]!!.jsonArray.map { it.jsonObject["date"]!!.jsonPrimitive.content }

    @Test
    fun theHeadNurseApprovesTheLeaveTheNurseSentFromHerQueueAndCoversItsShift() {
        device(signInSteps("head.nurse@alnoor.test"))
        val nurse = nurse()
        // An emergency leave on a shift of the nurse's, a week on, that her head nurse (emp-101) is off.
        val ward = (nurse.send("/departments/dep-icu/schedule", get = true) as JsonObject)["rows"]!!.jsonArray.map { it.jsonObject }
        val headOff = ward.first { it["employee_id"]!!.jsonPrimitive.content == "emp-101" }["days"]!!.jsonObject
            .filterValues { it.jsonObject["assignment_id"] is JsonNull }.keys
        val day = nurse.shifts().first { it > LocalDate.now().plusDays(7).toString() && it in headOff }
        val leave = nurse.send("/leave-requests", buildJsonObject {
            put("leave_type_id", "lt-el"); put("date_from", day); put("date_to", day); put("reason", "Exam")
        }) as JsonObject
        // An urgent (emergency) leave comes first in the queue.
        val screens = device("link /inbox?tab=requests\ntap Aisha Al Balushi #1\ntap Approve\ntap Mariam Al Hinai\ntap Assign")
        assertTrue("In progress (selected)" in screens[0] && "Aisha Al Balushi" in screens[0])
        assertTrue("Exam" in screens[1] && "Ask for details" in screens[1] && "You can arrange cover once the leave is approved." in screens[1])
        assertTrue("Approved" in screens[2] && "Mariam Al Hinai" in screens[2])
        assertTrue(screens[4].toString(), "Replacement assigned" in screens[4])
        assertEquals("APPROVED", (nurse.send("/leave-requests/${leave["id"]!!.jsonPrimitive.content}", get = true) as JsonObject)["state"]!!.jsonPrimitive.content)
        assertTrue("LeaveApproved" in nurse.notices() && day !in nurse.shifts())
        val head = nurse("head.nurse@alnoor.test")
        assertTrue(day in head.shifts() && "RosterUpdated" in head.notices())
    }

    @Test
    fun theManagerSeesWhoIsFreeToCoverAnUrgentLeave() {
        device(signInSteps("manager@alnoor.test"))
        val nurse = nurse()
        // Her last two shifts on days running.
        val (from, to) = nurse.shifts().zipWithNext().last { (a, b) -> LocalDate.parse(a).plusDays(1).toString() == b }
        val leave = nurse.send("/leave-requests", buildJsonObject {
            put("leave_type_id", "lt-el"); put("date_from", from); put("date_to", to); put("reason", "Flooded road")
        }) as JsonObject
        try {
            val screen = device("tap Requests").last()
            assertTrue(screen.toString(), "Flooded road" in screen && "Cover for this leave" in screen && "Day off that day" in screen)
            assertTrue(screen.toString(), "You don't have permission" !in screen)
            // Its impact reads its cover card, down to its second shift's Offer: the nurses it offers on either day, and the shifts it finds short.
            val mine = screen.texts.dropWhile { it != "Flooded road" }.let { t -> t.take(t.withIndex().filter { it.value == "Offer shift" }[1].index) }
            val offered = mine.filter { it.endsWith("Day off that day") }.map { it.substringBefore(" Recommended").removeSuffix(" Day off that day") }.toSet()
            assertTrue(mine.toString(), "${offered.size} eligible replacements" in mine && "${mine.count { it.startsWith("Short by") }} shifts would be left uncovered" in mine)
        } finally {
            // Withdrawn, so the head nurse's own leave test finds hers first.
            nurse.send("/leave-requests/${leave["id"]!!.jsonPrimitive.content}/cancel")
        }
    }

    @Test
    fun theHeadNurseApprovesTheSwapTheNurseAgreedTo() {
        device(signInSteps("head.nurse@alnoor.test"))
        val nurse = nurse()
        nurse.send("/swap-requests/sw-1/respond", buildJsonObject { put("accept", true) })
        val screens = device("link /m/request/swap/sw-1\ntap Approve")
        assertTrue("Approve" in screens[0])
        assertEquals("MANAGER_APPROVED", (nurse.send("/swap-requests/sw-1", get = true) as JsonObject)["state"]!!.jsonPrimitive.content)
        assertTrue("SwapApproved" in nurse.notices())
    }

    @Test
    fun theHeadNurseConfirmsTheCoverTheNurseTook() {
        device(signInSteps("head.nurse@alnoor.test"))
        val nurse = nurse()
        nurse.send("/coverage-offers/co-1/accept")
        val screens = device("link /offer/co-1\nlink /m/request/cover/co-1\ntap Approve\nlink /inbox?tab=requests\ntap Approved\nlink /offer/co-1")
        assertTrue("Approve" in screens[1])
        val offer = nurse.send("/coverage-offers/co-1", get = true) as JsonObject
        assertEquals("CONFIRMED", offer.text("state"))
        assertTrue("CoverageConfirmed" in nurse.notices())
        // The decided cover is among her approved requests.
        val day = LocalDate.parse(offer["shift"]!!.jsonObject.text("date")).format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH))
        assertTrue(screens[4].toString(), "Cover Approved Aisha Al Balushi E $day" in screens[4])
        // The shift she now works is no clash with her day, nor counted again in her week (as her page read it before the head decided).
        val week = screens[0].texts.single { it.startsWith("This would be shift") }
        assertTrue(screens.last().toString(), "You're available that day." in screens.last() && week in screens.last().texts)
    }

    @Test
    fun theHeadNurseApprovesAShiftInThePublishedRosterAndItJoinsTheRoster() {
        device(signInSteps("head.nurse@alnoor.test"))
        val nurse = nurse()
        // A morning on a day she is off, after the seeded offer's day (each shift has just the nurses it needs: a day off would leave one short).
        val day = (3L..9L).map { LocalDate.now().plusDays(it).toString() }.first { it !in nurse.shifts() }
        val on = nurse.send("/employees/me/roster-requests", buildJsonObject { put("kind", "WORK"); put("date_from", day); put("date_to", day); put("shift_code", "M") }) as JsonObject
        val screens = device("link /m/request/inroster/${on["id"]!!.jsonPrimitive.content}\ntap Approve")
        assertTrue("Approve" in screens[0])
        assertTrue(day in nurse.shifts())
        // Her notice (her session reads Arabic) tells that her roster was updated.
        val notices = nurse.send("/notifications", get = true).toString()
        assertTrue(notices, "RosterRequestAccepted" in notices && "تم تحديث جدولك." in notices)
    }

    @Test
    fun theManagerPlacesARegistrantWithARoleAndAWard() {
        device(signInSteps("manager@alnoor.test"))
        // She asks for a ward with no staff yet, which the approve sheet offers among the hospital's wards.
        val salma = registrant("Salma", "55500018", "dep-w5")
        val screens = device("tap More\ntap Approvals\ntap Approve\ntap Approve")
        assertTrue("Salma Haddad" in screens[1] && "Staff Nurse" in screens[1].toString())
        assertTrue(screens[2].toString(), "Staff nurse" in screens[2] && "Medical Ward 5" in screens[2].texts.dropWhile { it != "Choose the ward they'll work in." })
        assertTrue("Salma Haddad" !in screens[3])
        assertTrue("VerificationApproved" in salma.notices())
        // With staff now, the ward is still offered to the next registrant.
        registrant("Nadia", "55500020", "dep-w5")
        val next = device("tap More\ntap Approvals\ntap Approve")
        assertTrue(next[2].toString(), "Medical Ward 5" in next[2].texts.dropWhile { it != "Choose the ward they'll work in." })
    }

    @Test
    fun theHeadNurseApprovesAJoinRequestToHerWard() {
        device(signInSteps("head.nurse@alnoor.test"))
        val huda = registrant("Huda", "55500019", "dep-icu")
        val screens = device("link /m/join-requests\ntap Huda Haddad\ntap Approve\ntap Approve")
        assertTrue("Requests to join" in screens[0] && "Huda Haddad" in screens[0])
        assertTrue("Huda Haddad" !in screens.last())
        assertTrue("VerificationApproved" in huda.notices())
    }

    @Test
    fun theManagerSeesALeaveInTheWardsRequests() {
        device(signInSteps("manager@alnoor.test"))
        val nurse = nurse()
        val day = LocalDate.now().plusDays(50)
        nurse.send("/leave-requests", buildJsonObject {
            put("leave_type_id", "lt-al"); put("date_from", day.toString()); put("date_to", day.toString()); put("reason", "Wedding")
        })
        // Her notice opens his Requests tab.
        val screens = device("link /notifications\ntap New leave request\ntap Team\ntap Department\ntap Surgical Ward 3\ntap Requests\ntap Department\ntap Intensive Care Unit")
        assertTrue(screens[1].toString(), "Wedding" in screens[1].toString() && "You don't have permission" !in screens[1])
        // The seeded urgent notice names the request waiting there.
        assertTrue(screens[0].toString(), "Noura Al Harthy asked for emergency leave for tomorrow." in screens[0])
        assertEquals(listOf("Urgent", "Noura Al Harthy", "Emergency leave"), screens[1].texts.dropWhile { it != "Urgent" }.take(3))
        // Another ward, chosen on the Team tab, lists only its own, with nothing to count.
        assertTrue(screens[5].toString(), "Requests" in screens[5].texts && "Surgical Ward 3" in screens[5] && "Wedding" !in screens[5].toString())
        // The tab's own switcher brings the first back: its name, its count and its list.
        val back = screens.last()
        assertTrue(back.toString(), back.texts.any { Regex("Requests \\(\\d+\\)").matches(it) } && "Surgical Ward 3" !in back && "Wedding" in back.toString())
    }

    @Test
    fun theHeadNurseOffersAnUncoveredShiftToACandidate() {
        device(signInSteps("head.nurse@alnoor.test"))
        val screens = device("link /m/coverage\ntap Fill shift\ntap Send offer")
        val short = { i: Int -> Regex("Not covered\\s+(\\d+)").find(screens[i].toString())?.groupValues?.get(1)?.toInt() }
        assertTrue("Who can cover" in screens[1].toString())
        assertTrue("At risk" in screens[2].toString() && "Offered to" in screens[2].toString())
        assertEquals(short(0)!! - 1, short(2))
    }

    @Test
    fun theNurseWhoTakesAGapsOfferIsOnItsChainAndTheHeadsApprovalPutsHerOnTheShift() {
        device(signInSteps("head.nurse@alnoor.test"))
        val nurse = nurse()
        val head = nurse("head.nurse@alnoor.test")
        // The ward's latest uncovered gap on a day the nurse is free, offered to her as the coverage screen sends it.
        val busy = nurse.shifts()
        val gaps = (head.send("/departments/dep-icu/coverage", get = true) as JsonObject)["uncovered"]!!.jsonArray.map { it.jsonObject }
        val gap = gaps.last { it.text("date") > LocalDate.now().toString() && it.text("date") !in busy }
        val sent = head.send("/departments/dep-icu/coverage/offer?on=${gap.text("date")}&shift_template_id=${gap.text("shift_id")}",
            buildJsonObject { putJsonArray("employee_ids") { add("emp-102") } }) as JsonObject
        nurse.send("/coverage-offers/${sent["offers"]!!.jsonArray[0].jsonObject.text("id")}/accept")
        // A gap on a day she works, offered to her too: its page names no day she marked, nor rest.
        val worked = gaps.last { it.text("date") > LocalDate.now().toString() && it.text("date") in busy }
        val also = head.send("/departments/dep-icu/coverage/offer?on=${worked.text("date")}&shift_template_id=${worked.text("shift_id")}",
            buildJsonObject { putJsonArray("employee_ids") { add("emp-102") } }) as JsonObject
        val screens = device("link /m/coverage\ntap Approve\nlink /offer/${also["offers"]!!.jsonArray[0].jsonObject.text("id")}")
        assertTrue(screens[0].toString(), "Aisha Al Balushi accepted" in screens[0])
        assertTrue("Cover confirmed." in screens[1])
        assertTrue(gap.text("date") in nurse.shifts() && "CoverageConfirmed" in nurse.notices())
        assertTrue(screens[2].toString(), "Accept shift" in screens[2] && "You marked this day as one to avoid." !in screens[2] && "enough rest" !in screens[2])
    }

    @Test
    fun theHeadNurseBrowsesAPeriodAndAcceptsAGapWithAReason() {
        device(signInSteps("head.nurse@alnoor.test"))
        // "–" taps the period line (a range), then the period the sheet lists.
        val screens = device("link /m/coverage\ntap –\ntap –\ntap Back to today\ntap Fill shift\ntap Accept as gap\n" +
            "type Why can this shift stay short? :: Two beds closed on the ward\ntap Accept as gap")
        val period = screens[1].texts.first { it.endsWith(" Published") }.removeSuffix(" Published")
        assertTrue(screens[2].toString(), screens[2].texts.first() == period && "Back to today" in screens[2])
        assertTrue(screens[3].toString(), screens[3].texts.first() == screens[0].texts.first() && "Back to today" !in screens[3])
        val short = { i: Int -> Regex("Not covered\\s+(\\d+)").find(screens[i].toString())?.groupValues?.get(1)?.toInt() }
        assertEquals(short(3)!! - 1, short(7))
    }
}
