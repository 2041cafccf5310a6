package net.zalledor.feature.manager

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The team screens through MainActivity: an employee's page and details (H20, H22), the policies (H23), announcements (H26). */
@RunWith(RobolectricTestRunner::class)
class TeamScreensTest {
    @Test
    fun theHeadOpensANurseOnDutyAndEditsHerDetails() {
        val screens = device(signInSteps("head.nurse@alnoor.test") + "\n" + listOf(
            "tap Aisha Al Balushi", "tap Edit details", "type Civil number :: 12345678", "type Reason :: Card renewed", "tap Save",
        ).joinToString("\n"))
        val page = screens[4]
        assertTrue(page.toString(), listOf("30102 · Active", "Shifts", "Workload", "(team average", "Edit details").all { it in page })
        // The reason is checked before saving: a short one keeps the sheet's own message.
        assertTrue(screens[6].toString(), "Give a reason of at least 10 characters." in screens[6].texts)
        assertTrue(screens[8].toString(), "Changes saved" in screens[8])
    }

    @Test
    fun theManagerReadsThePoliciesAndSendsAnAnnouncement() {
        val screens = device(signInSteps("manager@alnoor.test") + "\n" + listOf(
            "tap More", "tap Rules", "back", "tap Announcements", "tap New announcement", "tap By role", "tap Staff Nurse",
            "type Title :: Lift out of service", "type Message :: Use the east lift today.", "tap Send", "tap Send",
        ).joinToString("\n"))
        assertTrue(screens[5].toString(), listOf("Fixed rules", "Rest between shifts", "Flexible rules", "Lone nights").all { it in screens[5] })
        // The composer asks for a title and a message before sending, and counts the reach of the role picked.
        assertTrue(screens[8].toString(), "Add a title and a message." in screens[8].texts)
        assertTrue(screens[12].toString(), "This will reach" in screens[12] && "Add a title and a message." !in screens[12].texts)
        assertTrue(screens.last().toString(), listOf("Lift out of service", "By role", "Announcement sent.").all { it in screens.last() })
    }
}
