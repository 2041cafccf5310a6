package net.zalledor.feature.manager

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.manager.listRows
import net.zalledor.shared.store.MemoryStore
import net.zalledor.stubs.device.DeviceServer
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The head nurse's requests queue and a leave decision (H12, H13), through MainActivity on the server
 * stand-in: what the nurse sends in the run (through her own session) waits in the head nurse's
 * queue, and her decision reaches the request and the nurse's notifications.
 */
@RunWith(RobolectricTestRunner::class)
class QueueTest {
    /** The nurse's own session on the device's server stand-in (a new code comes 30 s after the last). */
    private fun nurse(): Session = runBlocking {
        val session = Session(MemoryStore(), System.getProperty(DeviceServer.BASE_URL))
        if (!session.requestOtp("nurse@alnoor.test")) {
            Thread.sleep(31_000)
            session.requestOtp("nurse@alnoor.test")
        }
        session.verifyOtp("nurse@alnoor.test", DeviceServer.code("nurse@alnoor.test"))
        session
    }

    private fun Session.send(path: String, body: JsonObject? = null, get: Boolean = false): JsonElement = runBlocking {
        try {
            if (get) api.get(path, mapOf("page_size" to "100")) else api.post(path, body)
        } catch (f: Failure.Domain) {
            throw AssertionError("$path: ${f.code} ${f.serverMessage}")
        }
    }

    private fun Session.notices() = send("/notifications", get = true).listRows().map { it["event_type"]?.jsonPrimitive?.content }

    @Test
    fun theHeadNurseApprovesTheLeaveTheNurseSentFromHerQueue() {
        device(signInSteps("head.nurse@alnoor.test"))
        val nurse = nurse()
        val day = LocalDate.now().plusDays(8)
        val leave = nurse.send("/leave-requests", buildJsonObject {
            put("leave_type_id", "lt-al"); put("date_from", day.toString()); put("date_to", day.plusDays(1).toString()); put("reason", "Exam")
        }) as JsonObject
        val screens = device("link /inbox?tab=requests\ntap Aisha Al Balushi\ntap Approve")
        assertTrue("In progress (selected)" in screens[0] && "Aisha Al Balushi" in screens[0])
        assertTrue("Exam" in screens[1] && "Ask for details" in screens[1])
        assertTrue("Approved" in screens.last())
        assertEquals("APPROVED", (nurse.send("/leave-requests/${leave["id"]!!.jsonPrimitive.content}", get = true) as JsonObject)["state"]!!.jsonPrimitive.content)
        assertTrue("LeaveApproved" in nurse.notices())
    }
}
