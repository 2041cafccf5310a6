package net.zalledor.feature.home

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import net.zalledor.testing.deviceSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The nurse's Home and the head nurse's desk, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun theNurseSeesHerHomeAndTheLeadSavesTheHandover() {
        val screens = device(
            signInSteps("nurse@alnoor.test") + "\ntap Write handover\ntap Save" +
                "\ntype Write handover :: Bed 4 needs a glucose check at 02:00.\ntap Save\ntap Your leave was approved\nback" +
                // Her schedule's row reads by how many changes it holds, which other classes add to.
                "\ntap schedule\nback\ntap My group",
        )
        val home = screens[3]
        assertTrue("Next shift" in home && "My group" in home && "On duty now" in home && "You · In charge" in home)
        assertTrue("Write the handover first." in screens[5])
        assertTrue("Bed 4 needs a glucose check at 02:00." in screens[7] && "[Write handover] Bed 4" !in screens[7])
        // What is for her opens its route: a decided request, then her changed schedule.
        assertTrue("My group" !in screens[8] && "My group" in screens[9])
        assertTrue("Schedule (selected)" in screens[10])
        // Her group is her ward's chat.
        assertTrue(screens[12].toString(), "ICU team" in screens[12])
    }

    /**
     * The head offers a short shift to the nurse too, who opens it on her Home and accepts; the desk reads her answer,
     * and its "Requests waiting" opens the head's requests, her cover among them.
     */
    @Test
    fun theHeadNurseOffersCoverTheNurseAcceptsItAndItWaitsInTheHeadsRequests() {
        val desk = device(signInSteps("head.nurse@alnoor.test") + "\ntap Find cover")
        assertTrue("Needs you now" in desk[3] && "Requests waiting" in desk[3] && "On duty now" in desk[3] && "Previous shift" in desk[3])
        // The nurse is among those offered the furthest short shift, picked unless the sheet picked her (a recommended nurse).
        val aisha = desk[4].texts.last { it.startsWith("Aisha Al Balushi") }
        assertTrue(aisha, "Works" !in aisha && "Send offer to" in desk[4])
        val again = { email: String -> "\nlink /profile\ntap Sign out\ntap Sign out\ntype Email :: $email\ntap Continue with email\ntype Sign-in code :: {code $email}" }
        val screens = device("tap Find cover" + (if ("Recommended" in aisha) "" else "\ntap Aisha Al Balushi") + "\ntap Send offer\ntap Staff on leave" +
            again("nurse@alnoor.test") + "\ntap Shift offer\ntap Accept shift" + again("head.nurse@alnoor.test") + "\ntap Requests waiting")
        val accepted = { i: Int -> Regex("Accepted: cover found").findAll(screens[i].toString()).count() }
        val sent = screens.indexOfFirst { it.step == "tap Send offer" }
        assertTrue("Offer sent to" in screens[sent] && "Waiting for a reply" in screens[sent])
        assertTrue("Staff on leave" in screens[sent + 1] && "Needs you now" !in screens[sent + 1])
        assertTrue(screens[sent + 8].toString(), "Accept shift" in screens[sent + 8] && "If you accept, the head nurse still needs to approve." in screens[sent + 8])
        assertTrue("Accepted. Waiting for the head nurse to approve." in screens[sent + 9])
        assertEquals(accepted(sent) + 1, accepted(screens.lastIndex - 1))
        assertTrue(screens.last().toString(), "In progress (selected)" in screens.last() && "Cover In progress Aisha Al Balushi" in screens.last())
        // The desk counts what her requests list as waiting.
        val waiting = screens.last().texts.count { " In progress " in it }
        assertTrue(screens[screens.lastIndex - 1].toString(), "Requests waiting $waiting" in screens[screens.lastIndex - 1].texts)
    }

    /** A swap a colleague asks of the nurse is among her Home's items, and opens for her answer. */
    @Test
    fun aSwapAColleagueAsksIsOnTheNursesHomeAndOpens() {
        device(signInSteps("nurse@alnoor.test"))
        // Her colleague Noura (whose sign-in email the profile test may have changed) asks it.
        val noura = deviceSession("noura.nurse@alnoor.test").takeIf { it.current.principal?.employeeId != null } ?: deviceSession("noura.new@alnoor.test")
        val shifts = runBlocking { (noura.api.get("/employees/me/schedule") as JsonObject)["shifts"]!!.jsonArray.map { it.jsonObject } }
        // One of her shifts after today that the nurse (emp-102), off that day, could take.
        val shift = shifts.filter { it["date"]!!.jsonPrimitive.content > LocalDate.now().toString() }.map { it["assignment_id"]!!.jsonPrimitive.content }
            .first { runBlocking { noura.api.get("/assignments/$it/swap-candidates", mapOf("with" to "emp-102")).jsonArray.isNotEmpty() } }
        runBlocking { noura.api.post("/swap-requests", buildJsonObject { put("assignment_id", shift); put("counterpart_employee_id", "emp-102") }) }
        val screen = device("tap Noura Al Harthy ·").last()
        assertTrue(screen.toString(), "Swap status" in screen && "Noura Al Harthy" in screen && "Waiting for your reply" in screen)
    }
}
