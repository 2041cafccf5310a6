package net.zalledor.feature.manager

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Managing an employee through MainActivity (H21): the manager opens a nurse from the staff list, records a skill, suspends and reactivates. */
@RunWith(RobolectricTestRunner::class)
class ManageEmployeeTest {
    @Test
    fun theManagerRecordsASkillForANurse() {
        val screens = device(signInSteps("manager@alnoor.test") + "\n" + listOf(
            "tap More", "tap Staff", "tap Zainab Al Lawati", "tap Manage employee", "tap Record a skill", "tap Save",
            "tap Central line care", "type Reason :: Trained on the ward", "tap Save",
        ).joinToString("\n"))
        val manage = screens[7]
        assertTrue(manage.toString(), listOf("Zainab Al Lawati", "Where they work", "Suspend", "Offboard", "Record a skill").all { it in manage })
        // Saving with no skill and no reason keeps the form, with the form's own message.
        assertTrue(screens[9].toString(), "This field is required." in screens[9] && "Saved" !in screens[9].texts)
        assertTrue(screens.last().toString(), "Saved" in screens.last().texts && "This field is required." !in screens.last())
    }

    @Test
    fun theManagerSuspendsANurseWithAReasonAndReactivatesHer() {
        val screens = device(signInSteps("manager@alnoor.test") + "\n" + listOf(
            "tap More", "tap Staff", "tap Badriya Al Maskari", "tap Manage employee", "tap Suspend",
            "type Reason :: Pending an investigation", "tap Suspend", "tap Reactivate",
        ).joinToString("\n"))
        assertTrue(screens[10].toString(), "30108 · Suspended" in screens[10] && "Reactivate" in screens[10])
        assertTrue(screens.last().toString(), "30108 · Active" in screens.last() && "Suspend" in screens.last().texts)
    }
}
