package net.zalledor.feature.notifications

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notification log (F2–F7) through MainActivity, on the nurse's seeded and left notifications. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @Test
    fun theNurseFiltersOpensDismissesStopsAndClearsHerNotifications() {
        val screens = device(
            signInSteps("nurse@alnoor.test") + "\n" + """
                link /notifications
                tap Reminders
                tap Shift tomorrow
                restart
                link /notifications
                swipe Swap request
                tap Undo
                swipe Swap request
                hold Ward meeting on Sunday
                tap Stop notifications like this
                wait 10
                tap Mark all as read
                restart
                link /notifications
                tap Clear all
                tap Clear all
            """.trimIndent(),
        )
        // The unread count of the All chip, as the screen after step [i] shows it.
        fun unread(i: Int) = screens[i].texts.first { it.startsWith("All ") }.split(' ')[1].toInt()
        assertTrue("Swap request" in screens[4] && "Shift tomorrow" in screens[4])
        assertTrue("Reminders 1 (selected)" in screens[5] && "Shift tomorrow" in screens[5] && "Swap request" !in screens[5])
        assertTrue("Schedule (selected)" in screens[6])
        // A push tapped on a cold start opens the log; the notification opened before is read.
        assertEquals(unread(4) - 1, unread(8))
        assertTrue("Notification removed" in screens[9] && screens[9].texts.none { it.startsWith("Swap request") })
        assertTrue(screens[10].texts.any { it.startsWith("Swap request") })
        assertTrue("Stop notifications like this" in screens[12])
        assertTrue("You won't get this type of notification anymore" in screens[13] && "Undo" in screens[13])
        // The undo toast holds the screen's toasts for its ten seconds.
        assertTrue(screens[15].toString(), "All notifications marked as read" in screens[15] && "Mark all as read" !in screens[15])
        // A new start shows the log from its top, where "Clear all" stands.
        assertTrue(screens[18].toString(), "Clear all notifications?" in screens[18])
        assertTrue(screens[19].toString(), "Notifications cleared" in screens[19] && "Shift tomorrow" !in screens[19])
    }
}
