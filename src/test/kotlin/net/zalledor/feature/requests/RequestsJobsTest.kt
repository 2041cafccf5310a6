package net.zalledor.feature.requests

import net.zalledor.stubs.device.Screen
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The requests' jobs from the start, through MainActivity, signed in as the nurse. */
@RunWith(RobolectricTestRunner::class)
class RequestsJobsTest {
    private fun check(screen: Screen, vararg texts: String) = texts.forEach { assertTrue("$it in ${screen.texts}", it in screen) }

    private fun nurse(vararg steps: String) = device(signInSteps("nurse@alnoor.test") + "\n" + steps.joinToString("\n")).drop(4)

    /** D6 my requests by their filters, D8 a leave's detail, D1 what to request, D2 the form's own message. */
    @Test
    fun myRequestsByFilterALeavesDetailAndWhatToRequest() {
        val screens = nurse(
            "tap Messages", "tap Requests", "tap Approved", "tap In progress", "tap Annual leave", "back",
            "tap New request", "tap Leave request", "tap Continue",
        )
        check(screens[1], "Requests (selected)", "In progress (selected)", "Shift giveaway", "Returned for changes")
        check(screens[2], "Approved (selected)", "Annual leave")
        assertTrue(screens[2].texts.toString(), "Returned for changes" !in screens[2])
        check(screens[4], "Leave request", "Returned for changes")
        check(screens[6], "Leave request", "Swap a shift", "Set availability")
        check(screens[7], "New request", "Leave (selected)", "Leave type")
        check(screens[8], "Complete the missing details first.")
    }

    /** D5 a swap: a shift picked on the schedule, traded with a colleague, confirmed. */
    @Test
    fun aShiftPickedOnTheScheduleIsTraded() {
        val screens = nurse(
            "tap Messages", "tap Requests", "tap New request", "tap Swap a shift", "tap Next", "tap Intensive Care Unit",
            "tap Request swap", "tap See swap options", "tap Choose this trade", "tap Send request",
        )
        check(screens[3], "Trade a shift with a colleague", "Mine (selected)")
        check(screens[7], "Swap with a colleague", "You take in return")
        check(screens[9], "Swap request sent", "Waiting for your colleague")
    }
}
