package net.zalledor.feature.manager

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertEquals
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
            "tap Schedule", "tap Generate roster", "tap Weekdays #1", "tap Morning", "tap +", "tap Done",
            "tap Copy to other days", "tap Monday", "tap Copy to 1 day", "tap Mon", "tap Sun", "tap Morning", "tap \u2212", "tap Done",
        ).joinToString("\n"))
        // Other tests change the ward's shift times and headcounts, so the morning's count is read as it stands.
        fun morning(i: Int) = screens[i].texts.single { it.startsWith("M Morning") }.substringAfterLast(' ').toInt()
        assertTrue(screens[6].toString(), "Set how many staff each shift needs on each day of the week." in screens[6].texts)
        assertEquals(screens[9].toString(), morning(6) + 1, morning(9))
        assertTrue(screens[12].toString(), "Copied to 1 day." in screens[12])
        assertEquals(screens[13].toString(), morning(9), morning(13))
        assertEquals(screens.last().toString(), morning(6), morning(screens.lastIndex))
    }
}
