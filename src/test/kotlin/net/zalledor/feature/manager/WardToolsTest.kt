package net.zalledor.feature.manager

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The head nurse's ward tools through MainActivity: staffing levels (H24). */
@RunWith(RobolectricTestRunner::class)
class WardToolsTest {
    @Test
    fun theHeadRaisesSundaysMorningCopiesItToMondayAndPutsSundayBack() {
        val screens = device(signInSteps("head.nurse@alnoor.test") + "\n" + listOf(
            "tap Schedule", "tap Generate roster", "tap Weekdays 2 · Weekend 1", "tap Morning", "tap +", "tap Done",
            "tap Copy to other days", "tap Monday", "tap Copy to 1 day", "tap Mon", "tap Sun", "tap Morning", "tap \u2212", "tap Done",
        ).joinToString("\n"))
        assertTrue(screens[6].toString(), "Set how many staff each shift needs on each day of the week." in screens[6].texts)
        assertTrue(screens[9].toString(), "M Morning 07:00–15:00 3" in screens[9].texts)
        assertTrue(screens[12].toString(), "Copied to 1 day." in screens[12])
        assertTrue(screens[13].toString(), "M Morning 07:00–15:00 3" in screens[13].texts)
        assertTrue(screens.last().toString(), "M Morning 07:00–15:00 2" in screens.last().texts)
    }
}
