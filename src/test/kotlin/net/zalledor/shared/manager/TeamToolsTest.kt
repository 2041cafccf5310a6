package net.zalledor.shared.manager

import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import kotlinx.serialization.json.jsonPrimitive
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.Strings
import net.zalledor.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ward tools against the server stand-in: staff, deputies, staffing, managing an employee, and the trail they leave. */
@RunWith(RobolectricTestRunner::class)
class TeamToolsTest {
    private val en = Strings.of("en")

    private fun session(email: String) = StandIn.session(email).also { it.api.locale = "en" }

    /** The manager's trail of [action], newest first. */
    private fun trail(action: String) = runBlocking {
        Oversight(session("manager@alnoor.test"), en).auditPage(AuditFilters().withAction(action), 1).rows
    }

    @Test
    fun theHeadFindsANurseOpensHerPageAndMessagesHer() = runBlocking {
        val workforce = Workforce(session("head.nurse@alnoor.test"), en)
        val dept = workforce.dept!!
        assertTrue(workforce.roll(dept, "").size >= 6)
        val fatma = workforce.roll(dept, "Fatma").single()
        assertEquals("Fatma Al Rawahi", fatma.name)
        val page = workforce.employee(fatma.id)
        // Her head sees her shifts, her workload beside the team's, and may edit her details.
        assertEquals(dept, page.shiftsWard)
        assertEquals(dept, page.editWard)
        assertEquals(3, page.compares.size)
        assertTrue(workforce.message(fatma.id).conversationId != null)
        // A nurse reads no staff list.
        try {
            Workforce(session("nurse@alnoor.test"), en).roll(dept, "")
            fail("a nurse read the staff list")
        } catch (e: Failure.Forbidden) {
        }
    }

    @Test
    fun theHeadAppointsADeputyAndEndsTheWindow() = runBlocking {
        val deputy = Deputy(session("head.nurse@alnoor.test"), en)
        val dept = deputy.dept!!
        val nurse = deputy.nurses(dept).single { it.name == "Fatma Al Rawahi" }
        val from = deputy.defaultFrom().plus(DatePeriod(days = 3))
        val to = from.plus(DatePeriod(days = 2))
        assertTrue(deputy.appoint(dept, nurse.id, from, to, nurse.name).ok)
        val window = deputy.windows(dept).single { it.name == "Fatma Al Rawahi" }
        assertFalse(window.running)
        // Dates that clash with the window, or run backwards, are refused with the server's reason.
        assertEquals("Another deputy already covers some of these dates.", deputy.appoint(dept, nurse.id, to, to.plus(DatePeriod(days = 1)), nurse.name).toast)
        assertEquals("The dates must run forward from today.", deputy.appoint(dept, nurse.id, to, from, nurse.name).toast)
        assertTrue(deputy.end(dept, window.id).ok)
        assertTrue(deputy.windows(dept).none { it.id == window.id })
        assertTrue(trail("deputy.end").any { it["entity_id"]?.jsonPrimitive?.content == window.id })
    }

    @Test
    fun theHeadSetsAHeadcountAndCopiesTheDay() = runBlocking {
        val staffing = Staffing(session("head.nurse@alnoor.test"), en)
        val dept = staffing.dept!!
        assertTrue(staffing.canEdit(dept))
        val morning = staffing.day(staffing.load(dept), 1).shifts.first { it.code == "M" }
        assertTrue(staffing.save(dept, "MON", morning, 4).ok)
        assertTrue(staffing.copy(dept, "MON", listOf("TUE", "WED")).ok)
        val data = staffing.load(dept)
        assertEquals(listOf(4, 4, 4), (1..3).map { i -> staffing.day(data, i).shifts.first { it.code == "M" }.headcount })
        // Copying to no day is refused; the manager may read the levels but not change them.
        assertEquals("Choose the days to copy to.", staffing.copy(dept, "MON", emptyList()).toast)
        val manager = Staffing(session("manager@alnoor.test"), en)
        assertFalse(manager.canEdit(dept))
        assertFalse(manager.save(dept, "MON", morning, 3).ok)
        assertTrue(trail("staffing.copy").isNotEmpty())
    }

    @Test
    fun theManagerSuspendsReactivatesAndTransfersAnEmployee() = runBlocking {
        val manage = Manage(session("manager@alnoor.test"), en)
        val id = "emp-204"
        // A reason under three characters is the server's refusal too.
        assertEquals("Give a reason of at least 3 characters.", manage.suspend(id, "no").toast)
        assertTrue(manage.suspend(id, "Pending an inquiry").ok)
        val suspended = manage.record(id)
        assertTrue(suspended.suspended)
        assertTrue(manage.reactivate(id).ok)
        val view = manage.record(id)
        val ward = manage.targets(view, view.postings.single()).first { it.name == "Intensive Care Unit" }
        assertTrue(manage.transfer(id, view.postings.single(), ward.id).ok)
        val moved = manage.record(id)
        assertEquals(ward.id, moved.postings.single().ward)
        assertTrue(manage.saveHr(id, moved, manage.fields(moved).copy(nameEn = "Joseph K. Mathew")).ok)
        assertEquals("Joseph K. Mathew", manage.record(id).name)
        // Back as he was, for the tests of the ward's roster that share the stand-in.
        assertTrue(manage.transfer(id, moved.postings.single(), view.postings.single().ward!!).ok)
        assertTrue(manage.saveHr(id, manage.record(id), manage.fields(view)).ok)
        // The head nurse cannot manage, and the trail keeps every change.
        assertFalse(Manage(session("head.nurse@alnoor.test"), en).reactivate(id).ok)
        assertTrue(listOf("employee.suspend", "employee.reactivate", "assignment.transfer", "employee.update").all { a ->
            trail(a).any { it["entity_id"]?.jsonPrimitive?.content == id }
        })
    }
}
