package net.zalledor.feature.manager

import net.zalledor.stubs.device.Screen
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The head nurse's ward tools through MainActivity: staffing levels and the roster's ward setup that reads and sets them. */
@RunWith(RobolectricTestRunner::class)
class WardToolsTest {
    private fun List<Screen>.after(step: String): Screen = last { it.step == step }

    @Test
    fun theHeadRaisesSundaysMorningCopiesItToMondayAndPutsSundayBack() {
        val screens = device(signInSteps("head.nurse@alnoor.test") + "\n" + listOf(
            "tap Schedule", "tap Generate roster", "tap Weekdays #1", "tap Morning", "tap +", "tap Done",
            "tap Copy to other days", "tap Monday", "tap Copy to 1 day", "tap Mon", "tap Sun", "tap Morning", "tap \u2212", "tap Done", "back", "tap Generate roster",
        ).joinToString("\n"))
        // Other tests change the ward's shift times and headcounts, so the morning's count is read as it stands.
        fun morning(i: Int) = screens[i].texts.single { it.startsWith("M Morning") }.substringAfterLast(' ').toInt()
        assertTrue(screens[6].toString(), "Set how many staff each shift needs on each day of the week." in screens[6].texts)
        assertEquals(screens[9].toString(), morning(6) + 1, morning(9))
        assertTrue(screens[12].toString(), "Copied to 1 day." in screens[12])
        assertEquals(screens[13].toString(), morning(9), morning(13))
        assertEquals(screens[17].toString(), morning(6), morning(17))
        // The roster setup's coverage reads the levels: Monday's morning is one more.
        assertTrue(screens.last().toString(), screens.last().texts.any { it.startsWith("M Weekdays ${morning(6) + 1} ") })
    }

    @Test
    fun theHeadSetsTheNoticeAppliesTheSuggestedStaffingAndChangesARuleFromTheNextRoster() {
        val screens = device(
            signInSteps("head.nurse@alnoor.test") + "\ntap Schedule\ntap Generate roster\ntap Ward setup\ntap Publish by\ntap +\ntap Save\ntap Apply\ntap Apply" +
                "\nback\ntap Generate roster\ntap Weekdays #2\nback\ntap Generate roster\ntap Rest between shifts\ntype Value :: 12\ntap Apply from\ntap Save",
        )
        // The swap notice goes from 2 days to 3; the suggested staffing puts two on weekend mornings.
        assertTrue("Swaps need 2 days notice" in screens.after("tap Ward setup"))
        assertTrue("Swaps need 3 days notice" in screens.after("tap Save") || "Swaps need 3 days notice" in screens.first { it.step == "tap Apply" })
        // The dialog asks about the staffing levels it applies, line by line.
        assertTrue(screens.first { it.step == "tap Apply" }.texts.any { it.startsWith("M Weekdays 2 · Weekend 2\n") } && "Use this date" !in screens.first { it.step == "tap Apply" })
        assertTrue("M Weekdays 2 · Weekend 2" in screens.after("tap Generate roster"))
        // They are the staffing screen's levels now: one on the evening.
        assertTrue(screens.after("tap Weekdays #2").toString(), screens.after("tap Weekdays #2").texts.single { it.startsWith("E Evening") }.endsWith(" 1"))
        // A rule changed from today would change the published roster; it holds from the next one.
        assertTrue("Apply from" in screens.after("tap Rest between shifts") || "Apply from" in screens.after("type Value :: 12"))
        assertTrue("11 → 12" in screens.last())
    }
}
