package net.zalledor.feature.home

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The nurse's Home (B1–B6) and the head nurse's desk (B7–B10), through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun theNurseSeesHerHomeAndTheLeadSavesTheHandover() {
        val screens = device(
            signInSteps("nurse@alnoor.test") + "\ntap Write handover\ntap Save" +
                "\ntype Write handover :: Bed 4 needs a glucose check at 02:00.\ntap Save\ntap Your leave was approved\nback" +
                "\ntap Your schedule was updated",
        )
        val home = screens[3]
        assertTrue("Next shift" in home && "My group" in home && "On duty now" in home && "You · In charge" in home)
        assertTrue("Write the handover first." in screens[5])
        assertTrue("Bed 4 needs a glucose check at 02:00." in screens[7] && "[Write handover] Bed 4" !in screens[7])
        // What is for her opens its route: a decided request, then her changed schedule.
        assertTrue("My group" !in screens[8] && "My group" in screens[9])
        assertTrue("Schedule (selected)" in screens[10])
    }

    @Test
    fun theHeadNurseOffersCoverAndOpensTheStaffLeaveBoard() {
        val screens = device(signInSteps("head.nurse@alnoor.test") + "\ntap Find cover\ntap Send offer\ntap Staff on leave")
        val desk = screens[3]
        assertTrue("Needs you now" in desk && "Requests waiting" in desk && "On duty now" in desk && "Previous shift" in desk)
        assertTrue("Recommended" in screens[4] && "Send offer to" in screens[4])
        assertTrue("Offer sent to" in screens[5] && "Waiting for a reply" in screens[5])
        assertTrue("Staff on leave" in screens[6] && "Needs you now" !in screens[6])
    }
}
