package net.zalledor.feature.manager

import net.zalledor.stubs.device.Screen
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The head nurse's roster jobs (H1–H11) through MainActivity, on data entered in the run. */
@RunWith(RobolectricTestRunner::class)
class RosterScreensTest {
    /** The head nurse signs in (the code may take a moment on a busy machine) and opens her Schedule tab, the approved rosters. */
    private val rosters = listOf(
        "tap Skip", "type Email :: head.nurse@alnoor.test", "tap Continue with email", "wait 3",
        "type Sign-in code :: {code head.nurse@alnoor.test}", "tap Schedule",
    ).joinToString("\n")

    /** Her roster hub's create part. */
    private val hub = "$rosters\ntap Generate roster"

    private fun List<Screen>.after(step: String): Screen = last { it.step == step }

    @Test
    fun theHeadChecksGeneratesReviewsAndSendsTheNextRosterForApproval() {
        val screens = device(
            hub + "\ntap Check clashes and understaffing\ntap Approved\ntap Generate roster\ntap Create roster" +
                "\ntap Generate now\nwait 2\ntap Generate now\nwait 2\ntap Review and approve\ntap Version history\ntap Version 1\nback" +
                "\ntap Send for approval",
        )
        // H1, H6: the hub's create part, and the check before generating.
        assertTrue("Fixed rules" in screens.after("tap Generate roster") && "Approved (selected)" in screens.after("tap Schedule"))
        assertTrue("Ready to build" in screens.after("tap Check clashes and understaffing"))
        // H7: the next period's inputs, the job and its quality.
        assertTrue("28 days" in screens.after("tap Create roster") && "Coverage" in screens.after("wait 2"))
        // H8, H9: the review of the draft, its two versions and their diff, then sent for approval.
        assertTrue("Draft" in screens.after("tap Review and approve") && "No conflicts" in screens.after("tap Review and approve"))
        assertTrue("Version 2" in screens.after("tap Version history") && "Version 1" in screens.after("tap Version history"))
        assertTrue("No differences between these versions." in screens.after("tap Version 1"))
        assertTrue("Under review" in screens.last())
    }

    @Test
    fun theHeadSetsTheNoticeAppliesTheSuggestedStaffingAndChangesARuleFromTheNextRoster() {
        val screens = device(
            hub + "\ntap Ward setup\ntap Publish by\ntap +\ntap Save\ntap Use this date\ntap Use this date\nback\ntap Generate roster" +
                "\ntap Rest between shifts\ntype Value :: 12\ntap Apply from\ntap Save",
        )
        // H2: the swap notice goes from 2 days to 3; the suggested staffing puts two on weekend mornings.
        assertTrue("Swaps need 2 days notice" in screens.after("tap Ward setup"))
        assertTrue("Swaps need 3 days notice" in screens.after("tap Save") || "Swaps need 3 days notice" in screens.after("tap Use this date"))
        assertTrue("M Weekdays 2 · Weekend 2" in screens.after("tap Generate roster"))
        // H4: a rule changed from today would change the published roster; it holds from the next one.
        assertTrue("Apply from" in screens.after("tap Rest between shifts") || "Apply from" in screens.after("type Value :: 12"))
        assertTrue("11 → 12" in screens.last())
    }

    @Test
    fun theHeadAddsARuleForTheNextRosterOnly() {
        val screens = device(hub + "\ntap Add\ntap Nurse\ntap Aisha Al Balushi\ntap Avoid\ntap Night\ntap 20\ntap Save")
        // H11: the new rule stands under its nurse on the temporary page.
        assertTrue("Rules for this roster period only" in screens.after("tap Add"))
        assertTrue("Rule added" in screens.last() && "Aisha Al Balushi" in screens.last())
    }

    @Test
    fun theHeadEditsTheLiveRosterWithAReasonRecordsAnAbsenceAndMessagesANurse() {
        val screens = device(
            rosters + "\ntap Edit\ntap Noura Al Harthy\ntap Remove from shift\ntype Reason for the change :: Noura covers the ER today" +
                "\ntap Save change\ntap Reem Al Siyabi\ntap Record absence\ntap Sick\ntap Record absence\ntap Send a message",
        )
        // H10: the edit is checked first (it leaves the night short), then saved with its reason.
        assertTrue("Too few nurses on the N shift" in screens.after("tap Remove from shift") && "Night · 2" in screens.after("tap Edit"))
        assertTrue("Roster updated" in screens.after("tap Save change") && "Night · 1" in screens.after("tap Save change"))
        assertTrue("Absence recorded. The shift is now short-staffed." in screens.after("tap Record absence"))
        assertTrue(screens.last().toString(), "[Message]" in screens.last() && "Off · " !in screens.last())
    }

    @Test
    fun theManagerReadsAWardsLiveRosterAndWhyANurseIsOn() {
        val screens = device(signInSteps("manager@alnoor.test") + "\ntap Team\ntap Badriya Al Maskari")
        // H10 in the manager's roster tab (/m/roster): the ward's day, read only, and the explanation.
        assertTrue("Evening · 2" in screens.after("tap Team") && "Remove from shift" !in screens.last())
        assertTrue("Why this nurse?" in screens.last() && "The roster puts her on the E shift" in screens.last())
    }

    @Test
    fun theHeadMovesTheMorningShiftsStart() {
        val screens = device("$hub\ntap Morning\ntap 7:00 AM\ntap 8:00 AM\ntap Save")
        // H3: the ward's own shift times, from the next roster on.
        assertTrue(screens.last().toString(), "M Morning 08:00–15:00" in screens.last())
    }

    @Test
    fun theHeadGivesANurseHerOwnNightLimit() {
        // The hub's first Add (its fixed rules) opens the rules page; the other is the temporary rules'.
        val screens = device("$hub\ntap Add #1\ntap Personal night limits\ntap Add nurse\ntap Noura Al Harthy\ntap Nights at most +\ntap Save")
        // H5: nothing changed, nothing to save; the limit is saved from the next roster on, and the rules page counts her under it.
        assertTrue("Personal night limits No nurses" in screens.after("tap Add #1") && "You haven't changed anything." in screens.after("tap Personal night limits"))
        assertTrue("Noura Al Harthy" in screens.after("tap Nights at most +") && "You haven't changed anything." !in screens.after("tap Nights at most +"))
        assertTrue(screens.last().toString(), "Saved. Applies from" in screens.last() && "Personal night limits 1 nurse" in screens.last())
    }

    @Test
    fun theHeadLetsANurseLeadAndSetsAPublicHoliday() {
        val screens = device(
            "$hub\ntap can lead\ntap Can take charge of a shift\ntap Can take charge of a shift\nback" +
                "\ntap No public holidays set\ntap Add\ntap 28\ntap Add\ntap Remove\ntap Remove",
        )
        // H3: the last nurse may lead, then no longer; the hub counts the leads as saved.
        val on = screens.indexOfFirst { it.step == "tap Can take charge of a shift" }
        fun leads(i: Int) = Regex("(\\d+) can lead").find(screens[i].texts.joinToString("\n"))!!.groupValues[1].toInt()
        assertTrue(leads(on) == leads(on - 1) + 1 && leads(on + 1) == leads(on - 1))
        // H3: a day picked in the calendar is the ward's public holiday, until it is removed.
        val added = screens.last { it.step == "tap Add" }
        assertTrue(added.toString(), "Public holidays saved." in added && Regex("Public holidays: \\w+ 28 ").containsMatchIn(added.texts.joinToString("\n")))
        assertTrue(screens.last().toString(), "No public holidays added." in screens.last())
    }
}
