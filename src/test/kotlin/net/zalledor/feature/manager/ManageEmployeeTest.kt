package net.zalledor.feature.manager

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Managing an employee through MainActivity: the manager opens a nurse from the staff list, records a skill, suspends and reactivates,
 * sets who may lead, changes role and ward, edits the HR details, defines a certificate and verifies it, and offboards. */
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

    @Test
    fun theManagerLetsANurseLeadChangesHerRoleAndMovesHerWard() {
        // The switch, role and ward go back as they were, for the tests of Surgical Ward 3 that share the stand-in.
        val screens = device(signInSteps("manager@alnoor.test") + "\n" + listOf(
            "tap More", "tap Staff", "tap Huda Al Zadjali", "tap Manage employee", "press Can lead a shift 1.1",
            "tap Change role", "tap Head nurse", "tap Move to another ward", "tap Intensive Care Unit",
            "tap Change role", "tap Staff nurse", "tap Move to another ward", "tap Surgical Ward 3", "press Can lead a shift 1.1",
        ).joinToString("\n"))
        assertTrue(screens[8].toString(), "Saved" in screens[8].texts)
        assertTrue(screens[10].toString(), "Head nurse" in screens[10].texts && "Staff nurse" !in screens[10].texts)
        assertTrue(screens[12].toString(), "Intensive Care Unit" in screens[12].texts && "Surgical Ward 3" !in screens[12].texts)
        assertTrue(screens[16].toString(), listOf("Surgical Ward 3", "Staff nurse").all { it in screens[16].texts })
    }

    @Test
    fun theManagerEditsHrDetailsDefinesAndVerifiesACertificateAndOffboards() {
        val screens = device(signInSteps("manager@alnoor.test") + "\n" + listOf(
            "tap More", "tap Staff", "tap Maryam Al Shukaili", "tap Manage employee",
            "tap Edit details #2", "tap Part-time", "tap Joining date", "tap OK", "tap Save", "tap Edit details #2", "back",
            "tap Verify a certificate", "tap Add a new type", "tap Save", "type Code :: BLS-2", "type Name in Arabic :: دعم الحياة 2",
            "type Name in English :: Basic life support 2", "type Reason :: Required on the ward", "tap Save",
            "tap Issue date", "tap OK", "tap Doesn't expire", "type Reason :: Course passed", "tap Save",
            "tap Offboard", "type Reason :: Left the hospital", "tap Offboard", "back",
        ).joinToString("\n"))
        // What was saved comes back when the details open again.
        assertTrue(screens[12].toString(), "Saved" in screens[12].texts && "Joining date  —" !in screens[13].texts && "No changes to save." in screens[13])
        // The definition asks for all its fields, then the new type is in the list, chosen, and verified.
        assertTrue(screens[17].toString(), "This field is required." in screens[17])
        assertTrue(screens[22].toString(), "Basic life support 2" in screens[22].texts)
        assertTrue(screens[27].toString(), "Saved" in screens[27].texts)
        assertTrue(screens[30].toString(), "30203 · Employment ended" in screens[30])
        assertTrue(screens.last().toString(), "Basic life support 2" in screens.last())
    }
}
