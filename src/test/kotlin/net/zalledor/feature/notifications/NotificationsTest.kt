package net.zalledor.feature.notifications

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notification log through MainActivity, on the nurse's seeded and left notifications. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @Test
    fun theNurseFiltersOpensDismissesStopsAndClearsHerNotifications() {
        val screens = device(
            signInSteps("nurse@alnoor.test") + "\n" + """
                link /notifications
                tap Reminders
                tap Shift tomorrow
                link /notifications
                tap Leave request returned
                link /notifications
                tap Ward meeting on Sunday
                restart
                link /notifications
                swipe Swap request
                tap Undo
                swipe A shift is on offer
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
        // A returned leave opens the requests pane.
        assertTrue(screens[8].toString(), "Requests (selected)" in screens[8] && "In progress (selected)" in screens[8])
        // The ward's meeting opens the ward's chat.
        assertTrue(screens[10].toString(), "ICU team" in screens[10])
        // A push tapped on a cold start opens the log; the notifications opened before are read.
        assertEquals(unread(4) - 3, unread(12))
        assertTrue("Notification removed" in screens[13] && "Swap request" !in screens[13])
        assertTrue("Swap request" in screens[14])
        assertTrue("Stop notifications like this" in screens[16])
        assertTrue("You won't get this type of notification anymore" in screens[17] && "Undo" in screens[17])
        // Ten seconds on, the row brought back stays and the row left swiped is gone, after a restart too.
        assertTrue(screens[18].toString(), "Swap request" in screens[18] && "A shift is on offer" !in screens[18])
        assertTrue(screens[21].toString(), "Swap request" in screens[21] && "A shift is on offer" !in screens[21])
        // The undo toast holds the screen's toasts for its ten seconds.
        assertTrue(screens[19].toString(), "All notifications marked as read" in screens[19] && "Mark all as read" !in screens[19])
        // A new start shows the log from its top, where "Clear all" stands.
        assertTrue(screens[22].toString(), "Clear all notifications?" in screens[22])
        assertTrue(screens[23].toString(), "Notifications cleared" in screens[23] && "Shift tomorrow" !in screens[23])
    }
}
