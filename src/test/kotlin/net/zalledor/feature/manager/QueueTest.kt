package net.zalledor.feature.manager

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.zalledor.shared.auth.Session
import net.zalledor.shared.manager.listRows
import net.zalledor.shared.store.MemoryStore
import net.zalledor.stubs.device.DeviceServer
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The head nurse's requests queue and decisions (H12–H16), through MainActivity on the server
 * stand-in: what the nurse sends in the run (through her own session) waits in the head nurse's
 * queue, and her decision reaches the request, the roster and the nurse's notifications.
 */
@RunWith(RobolectricTestRunner::class)
class QueueTest {
    private val head = signInSteps("head.nurse@alnoor.test")

    /** The nurse's own session on the device's server stand-in. */
    private fun nurse(): Session = runBlocking {
        val session = Session(MemoryStore(), System.getProperty(DeviceServer.BASE_URL))
        session.requestOtp("nurse@alnoor.test")
        session.verifyOtp("nurse@alnoor.test", DeviceServer.code("nurse@alnoor.test"))
        session
    }

    private fun Session.post(path: String, body: JsonObject?) = runBlocking { api.post(path, body) }
    private fun Session.get(path: String) = runBlocking { api.get(path) }
    private fun Session.notices() = runBlocking { api.get("/notifications", mapOf("page_size" to "100")) }.listRows().map { it["event_type"]?.jsonPrimitive?.content }

    @Test
    fun theHeadNurseFindsTheNursesLeaveInHerQueueAndApprovesIt() {
        device(head)
        val nurse = nurse()
        val day = LocalDate.now().plusDays(5)
        val sent = nurse.post("/leave-requests", buildJsonObject {
            put("leave_type_id", "lt-al"); put("date_from", day.toString()); put("date_to", day.plusDays(1).toString()); put("reason", "Exam")
        }) as JsonObject
        val id = sent["id"]!!.jsonPrimitive.content
        val screens = device("link /inbox?tab=requests\ntap Aisha Al Balushi\ntap Reject\ntap Cancel\ntap Approve")
        assertTrue("In progress (selected)" in screens[0] && "Leave" in screens[0])
        assertTrue("Exam" in screens[1] && "Ask for details" in screens[1])
        // Rejecting asks for a reason first: the dialog says who will see it.
        assertTrue("The person who asked will see this reason." in screens[2])
        assertTrue("Approved" in screens.last())
        assertEquals("APPROVED", (nurse.get("/leave-requests/$id") as JsonObject)["state"]!!.jsonPrimitive.content)
        assertTrue("LeaveApproved" in nurse.notices())
    }

    @Test
    fun theHeadNurseApprovesASwapTheColleagueAgreedTo() {
        device(head)
        val nurse = nurse()
        nurse.post("/swap-requests/sw-1/respond", buildJsonObject { put("accept", true) })
        val screens = device("link /m/request/swap/sw-1\ntap Approve")
        assertTrue("System checks" in screens[0] || "Approve" in screens[0])
        assertTrue("Approved" in screens.last())
        assertTrue("SwapApproved" in nurse.notices())
    }

    @Test
    fun theHeadNurseConfirmsACoverAndDecidesARosterWish() {
        device(head)
        val nurse = nurse()
        nurse.post("/coverage-offers/co-1/accept", null)
        val day = LocalDate.now().plusDays(1).toString()
        val wish = nurse.post("/employees/me/roster-requests", buildJsonObject {
            put("kind", "WORK"); put("date_from", day); put("date_to", day); put("shift_code", "M")
        }) as JsonObject
        val screens = device("link /m/request/cover/co-1\ntap Approve\nlink /m/request/inroster/${wish["id"]!!.jsonPrimitive.content}\ntap Approve")
        assertTrue("This cover request has already been dealt with." in screens[1])
        assertTrue("Approved" in screens.last())
        assertTrue("CoverageConfirmed" in nurse.notices())
        assertTrue("RosterRequestDecided" in nurse.notices())
        assertFalse(nurse.get("/employees/me/roster-requests").listRows().any { it["state"]?.jsonPrimitive?.content == "PENDING" })
    }
}
