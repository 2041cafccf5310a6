package net.zalledor.feature.manager

import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manager's overview, hospital figures and More menu, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class OverviewTest {
    @Test
    fun theManagerSeesTheWardsAndTheHospitalThenSignsOut() {
        val screens = device(signInSteps("manager@alnoor.test") + "\n" + listOf(
            "tap More", "tap Hospital overview", "back", "tap Sign out", "tap Sign out",
        ).joinToString("\n"))
        val (landing, more, hospital) = listOf(screens[3], screens[4], screens[5])
        assertTrue(landing.toString(), "Wards needing attention" in landing && "Intensive Care Unit" in landing && "Surgical Ward 3" in landing)
        assertTrue(more.toString(), listOf("Staff", "Hospital overview", "Activity log", "Sign out").all { it in more })
        assertTrue(hospital.toString(), "Shifts fully staffed" in hospital && "Coverage by department" in hospital && "Nursing staff" in hospital)
        assertTrue(screens[7].toString(), "Sign out?" in screens[7])
        assertTrue(screens[8].toString(), "Continue with email" in screens[8])
    }

    /**
     * Once the Team tab's switcher picked a ward, a ward tapped on the overview opens that one, Coverage opens
     * on it and its own switcher moves its gaps and the Requests tab to the ward picked; heads on a rota are on it in Staff.
     */
    @Test
    fun aWardTappedOnTheOverviewOpensThatWardAndHeadsAreOnTheirRosterInStaff() {
        val screens = device(signInSteps("manager@alnoor.test") + "\n" + listOf(
            "tap Team", "tap Department", "tap Surgical Ward 3", "tap Home", "tap Intensive Care Unit", "tap More", "tap Staff",
            "link /m/coverage", "tap Department", "tap Surgical Ward 3", "tap Requests",
        ).joinToString("\n"))
        assertTrue(screens[6].toString(), "Surgical Ward 3" in screens[6] && "Intensive Care Unit" !in screens[6])
        assertTrue(screens[8].toString(), "Intensive Care Unit" in screens[8] && "Surgical Ward 3" !in screens[8])
        assertTrue(screens[10].toString(), "Mariam Al Hinai" in screens[10] && "Not on the roster" !in screens[10])
        assertTrue(screens[11].toString(), "Intensive Care Unit" in screens[11] && "Not covered" in screens[11])
        assertTrue(screens[13].toString(), "Surgical Ward 3" in screens[13] && "No gaps to decide on." in screens[13] && "Intensive Care Unit" !in screens[13])
        assertTrue(screens[14].toString(), "Surgical Ward 3" in screens[14] && "Intensive Care Unit" !in screens[14])
    }
}
