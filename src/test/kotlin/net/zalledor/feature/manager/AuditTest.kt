/*
 * Signs in as the manager, sends a whole-hospital announcement, then opens the activity log and
 * filters it to sent announcements. It checks that the new title stays listed and that the seeded
 * roster publication drops out.
 */
package net.zalledor.feature.manager

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manager's activity log with its filters, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AuditTest {
    @Test
    fun theManagerFindsHerAnnouncementInTheLogByItsAction() {
        val screens = device(signInSteps("manager@alnoor.test") + "\n" + listOf(
            "tap More", "tap Announcements", "tap New announcement", "tap Whole hospital",
            "type Title :: Fire drill at noon", "type Message :: Gather at the north gate.", "tap Send", "tap Send",
            "back", "tap Activity log", "tap All actions", "tap Announcement sent",
        ).joinToString("\n"))
        // The last screen shows the log after the "Announcement sent" filter is chosen.
        val filtered = screens.last()
        assertTrue(filtered.toString(), "Fire drill at noon" in filtered && "Announcement sent (selected)" in filtered)
        // The filter leaves out every other action, the seeded roster publication among them.
        assertTrue(filtered.toString(), "Roster published" !in filtered)
        // The screen before it, with all actions still shown, already lists the new announcement.
        assertTrue(screens[screens.size - 2].toString(), "Fire drill at noon" in screens[screens.size - 2])
    }
}
