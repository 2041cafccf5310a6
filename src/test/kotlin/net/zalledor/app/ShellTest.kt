/*
 * Signs in accounts of different roles and reads the last texts of the landing screen, which are
 * the bottom tabs in order with the selected one marked. It also follows a Refresh, a button to
 * the website and deep links, with the screens after sign-in indexed from four.
 */
package net.zalledor.app

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Where each kind of account lands, and the shells' routes, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun theHeadNurseKeepsTheClinicianTabs() {
        val screen = device(signInSteps("head.nurse@alnoor.test")).last()
        assertEquals(listOf("Home (selected)", "Schedule", "Messages", "My profile"), screen.texts.takeLast(4))
    }

    @Test
    fun theManagerLandsInTheManagerShell() {
        val screen = device(signInSteps("manager@alnoor.test")).last()
        assertEquals(listOf("Home (selected)", "Team", "Requests", "Messages", "More"), screen.texts.takeLast(5))
    }

    @Test
    fun anAccountWithNoAccessKeepsItsPageOnARefresh() {
        val screens = device(signInSteps("left.staff@alnoor.test") + "\ntap Refresh")
        assertTrue("No access yet" in screens[3])
        assertTrue("No access yet" in screens[4])
    }

    @Test
    fun aRoleTheAppHasNoShellForIsSentToTheWebsite() {
        val screens = device(signInSteps("records@alnoor.test") + "\ntap Open website")
        assertTrue("Use the website" in screens[3])
        // The button hands a view intent to the system instead of opening a page in the app.
        assertTrue("(opens) android.intent.action.VIEW https://web.rosterhub.example" in screens[4])
    }

    @Test
    fun aForbiddenRouteShowsItsPageAndAPushOpensItsRoute() {
        val screens = device(signInSteps("nurse@alnoor.test") + "\nlink /m/overview\nback\nrestart\nlink /schedule")
        // The route is refused with its own page, and back returns to Home without the message;
        // after a restart a schedule link opens the Schedule tab.
        assertTrue("You don't have permission" in screens[4])
        assertTrue("Home (selected)" in screens[5] && "You don't have permission" !in screens[5])
        assertTrue("Schedule (selected)" in screens.last())
    }
}
