package net.zalledor.feature.schedule

import androidx.core.content.FileProvider
import net.zalledor.stubs.device.Screen
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The schedule's jobs (the nurse's own shifts; a ward's spreadsheet is its head nurse's) from the start, through MainActivity, signed in as the nurse. */
@RunWith(RobolectricTestRunner::class)
class ScheduleJobsTest {
    // Robolectric gives each test a new cache folder, while FileProvider keeps the first one it saw.
    @Before
    fun forgetFileRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    private fun check(screen: Screen, vararg texts: String) = texts.forEach { assertTrue("$it in ${screen.texts}", it in screen) }

    @Test
    fun theWardRosterAColleaguesRowAndMyScheduleByPeriod() {
        val steps = listOf(
            "tap Schedule", "tap Salim", "back", "type Search colleagues :: Nobody",
            "tap Mine", "tap Next", "tap Previous", "tap Month",
        )
        val screens = device(signInSteps("nurse@alnoor.test") + "\n" + steps.joinToString("\n")).drop(4)
        check(screens[0], "Whole ward (selected)", "Current roster · Published", "You", "Mariam (Ward in charge)", "Badriya")
        check(screens[1], "Salim Al Kindi")
        check(screens[3], "No one matches your search", "You")
        assertTrue(screens[3].texts.toString(), "Badriya" !in screens[3])
        check(screens[4], "Mine (selected)", "Week (selected)", "Intensive Care Unit")
        assertTrue(screens[5].texts.toString(), screens[5].texts[5] != screens[4].texts[5])
        assertTrue(screens[6].texts.toString(), screens[6].texts[5] == screens[4].texts[5])
        check(screens[7], "Month (selected)", "M · Morning")
    }

    @Test
    fun theRosterAsAPdfACalendarFileAndALinkThatIsRevoked() {
        // The link made stays listed after a restart, and is revoked then.
        val steps = listOf("tap Schedule", "tap Roster PDF", "tap My shifts only", "tap Share", "tap Export to calendar", "tap Create link",
            "restart", "tap Schedule", "tap Share", "tap Revoke")
        val screens = device(signInSteps("nurse@alnoor.test") + "\n" + steps.joinToString("\n")).drop(4)
        check(screens[2], "(opens) android.intent.action.CHOOSER  application/pdf content://net.zalledor.android.files/shared/roster-dep-icu-")
        check(screens[4], "(opens) android.intent.action.CHOOSER  text/calendar content://")
        check(screens[5], "(opens) android.intent.action.CHOOSER  text/plain http://127.0.0.1:", "Active")
        check(screens[8], "Active")
        check(screens[9], "Link revoked", "Expired")
    }

    /** Once a swap of a shift is sent, the shift shows it pending, and it opens the swap's status. */
    @Test
    fun aShiftWithASwapSentShowsTheSwap() {
        val steps = listOf("tap Schedule", "tap Mine", "tap Next", "tap Intensive Care Unit #1", "tap Request swap", "tap See swap options",
            "tap Choose this trade", "tap Send request", "back", "tap You already have a swap request pending")
        val screens = device(signInSteps("nurse@alnoor.test") + "\n" + steps.joinToString("\n")).drop(4)
        check(screens[3], "Request swap")
        check(screens[8], "You already have a swap request pending for this shift.")
        assertTrue(screens[8].texts.toString(), "Request swap" !in screens[8])
        check(screens[9], "Swap status", "Waiting for your colleague")
    }
}
