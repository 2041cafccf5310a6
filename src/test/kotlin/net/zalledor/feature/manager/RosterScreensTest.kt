package net.zalledor.feature.manager

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.zalledor.stubs.device.Screen
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import net.zalledor.testing.deviceSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The head nurse's roster jobs through MainActivity, on data entered in the run. */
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

    /** Two days off the nurse asks for at the start of the next roster, through her own session (a new code comes 30 s after the last). */
    private fun twoWishes() = runBlocking {
        val session = deviceSession("nurse@alnoor.test")
        val window = session.api.get("/employees/me/roster-requests/window") as JsonObject
        val out = LocalDate.parse(window["published_until"]!!.jsonPrimitive.content)
        for (day in listOf(out.plusDays(1), out.plusDays(2))) {
            session.api.post("/employees/me/roster-requests", buildJsonObject { put("kind", "OFF"); put("date_from", "$day"); put("date_to", "$day") })
        }
    }

    @Test
    fun theHeadChecksGeneratesReviewsAndSendsTheNextRosterForApprovalAndTheManagerReturnsIt() {
        twoWishes()
        val screens = device(
            hub + "\ntap Check clashes and understaffing\ntap Keep anyway\ntype Reason :: Their days off were agreed in advance\ntap Keep anyway" +
                "\ntap Approved\ntap Generate roster\ntap Create roster\ntap Generate now\nwait 2\ntap Generate now\nwait 2\ntap Review and approve" +
                "\ntap View roster\nback\ntap Version history\ntap Version 1\nback\ntap Send for approval\nwait 4\nlink /profile\ntap Sign out\ntap Sign out" +
                "\ntype Email :: manager@alnoor.test\ntap Continue with email\ntype Sign-in code :: {code manager@alnoor.test}\nlink /notifications" +
                "\ntap A roster waits for approval\ntap View roster\nback\ntap Return for changes\ntype What needs to change? :: Give Reem fewer nights please\ntap Return for changes",
        )
        // The hub's create part; the check names the nurse's waiting requests, which the head keeps with a reason.
        assertTrue("Fixed rules" in screens.after("tap Generate roster") && "Approved (selected)" in screens.after("tap Schedule"))
        assertTrue("still wait for your answer" in screens.after("tap Check clashes and understaffing") && "Leave out" in screens.after("tap Check clashes and understaffing"))
        assertTrue(screens.after("tap Keep anyway").toString(), "Ready to build" in screens.after("tap Keep anyway") && "still wait" !in screens.after("tap Keep anyway"))
        // The next period's inputs, the job and its quality.
        assertTrue("28 days" in screens.after("tap Create roster") && "Coverage" in screens.after("wait 2"))
        // The review of the draft, its roster's generated shifts, its two versions and their diff, then sent for approval.
        assertTrue("Draft" in screens.after("tap Review and approve") && "No conflicts" in screens.after("tap Review and approve"))
        val draft = screens.first { it.step == "tap View roster" }
        assertTrue(draft.toString(), "Upcoming · " in draft && "Morning · " in draft && "Mariam Al Hinai (You)" in draft)
        assertTrue("Version 2" in screens.after("tap Version history") && "Version 1" in screens.after("tap Version history"))
        assertTrue("No differences between these versions." in screens.after("tap Version 1"))
        assertTrue("Under review" in screens.after("tap Send for approval") && "Sent for approval." in screens.after("tap Send for approval"))
        // The manager reads that ward's roster of the period, not his own, and returns it with who returned it.
        val read = screens.after("tap View roster")
        assertTrue(read.toString(), "Upcoming · " in read && "Morning · " in read && "Mariam Al Hinai" in read && "(You)" !in read)
        assertTrue(screens.last().toString(), "Returned for changes" in screens.last() && "Returned by Said Al Busaidi" in screens.last())
    }

    @Test
    fun theHeadAddsARuleForTheNextRosterOnly() {
        val screens = device(hub + "\ntap Add\ntap Nurse\ntap Aisha Al Balushi\ntap Off ward\ntap Continuing education\ntap 20\ntap Save")
        // The new rule, a day she works off the ward, stands under its nurse on the temporary page with its leave type.
        assertTrue("Rules for this roster period only" in screens.after("tap Add"))
        assertTrue(screens.last().toString(), "Rule added" in screens.last() && "Aisha Al Balushi" in screens.last() && "Must work CE " in screens.last())
    }

    @Test
    fun theHeadEditsTheLiveRosterWithAReasonRecordsAnAbsenceAndMessagesANurse() {
        // Today's and tomorrow's day chips ("Fri 18"), as the phone in Muscat reads them.
        val (today, tomorrow) = LocalDate.now(ZoneId.of("Asia/Muscat")).let { listOf(it, it.plusDays(1)) }
            .map { it.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " " + it.dayOfMonth }
        val screens = device(
            rosters + "\ntap Edit\ntap Noura Al Harthy\ntap Remove from shift\ntype Reason for the change :: Noura covers the ER today" +
                "\ntap Save change\ntap $tomorrow\ntap Zainab Al Lawati\nback\ntap $today\ntap Reem Al Siyabi\ntap Record absence\ntap Sick\ntap Record absence\ntap Send a message",
        )
        // The edit is checked first (it leaves the night short), then saved with its reason.
        assertTrue(Regex("Too few nurses on the N shift of [A-Z][a-z]{2} \\d{1,2} [A-Z][a-z]{2} \\d{4}") in screens.after("tap Remove from shift").toString() && "Night · 2" in screens.after("tap Edit"))
        assertTrue("Roster updated" in screens.after("tap Save change") && "Night · 1" in screens.after("tap Save change"))
        // After a save and after a sheet low on the page (tomorrow's last nurse off), the day chips still change the day.
        assertTrue(screens.after("tap $tomorrow").toString(), "$tomorrow (selected)" in screens.after("tap $tomorrow").texts)
        assertTrue(screens.after("tap $today").toString(), "$today (selected)" in screens.after("tap $today").texts)
        assertTrue("Absence recorded. The shift is now short-staffed." in screens.after("tap Record absence"))
        assertTrue(screens.last().toString(), "[Message]" in screens.last() && "Off · " !in screens.last())
    }

    @Test
    fun theHeadSharesTheRunningRostersPdfAndItsFiguresAndVersionsFollowAnEdit() {
        // Who works tonight, as the live roster stands (the last of the night's nurses).
        val day = device("$rosters\ntap Edit").last().texts
        val nurse = day[day.indexOfFirst { it.startsWith("Off · ") } - 1].removeSuffix(" In charge")
        assertTrue(day.toString(), day.indexOfFirst { it.startsWith("Night · ") } < day.indexOf(day.first { it.startsWith(nurse) }))
        val screens = device(
            "tap Schedule\ntap PDF\ntap Whole ward\nback\ntap Fair share\nback\ntap Edit\ntap $nurse\ntap Remove from shift" +
                "\ntype Reason for the change :: She covers the ER tonight\ntap Save change\nback\ntap Fair share\nback\ntap Versions",
        )
        fun nights(s: Screen) = s.texts[s.texts.lastIndexOf(nurse) + 2].toInt()
        // The tile's PDF goes to the share sheet; the running roster's figures count her night off the roster.
        assertTrue(screens.after("tap Whole ward").toString(), screens.after("tap Whole ward").texts.any { "action.CHOOSER" in it && "application/pdf" in it })
        assertEquals(nights(screens.first { it.step == "tap Fair share" }) - 1, nights(screens.last { it.step == "tap Fair share" }))
        // The edit is the roster's newest version, with what it took away.
        assertTrue(screens.last().toString(), screens.last().texts.first { it.startsWith("Edited by hand") } == "Edited by hand · 0 added, 1 removed")
    }

    @Test
    fun theManagerReadsAWardsLiveRosterAndWhyANurseIsOn() {
        val screens = device(signInSteps("manager@alnoor.test") + "\ntap Team\ntap Badriya Al Maskari")
        // In the manager's roster tab (/m/roster): the ward's day, read only, and the explanation.
        assertTrue("Evening · 2" in screens.after("tap Team") && "Remove from shift" !in screens.last())
        assertTrue(screens.last().toString(), "Why this nurse?" in screens.last() && Regex("The roster puts her on the Evening shift on \\w+ \\d+ \\w+ \\d{4}\n").containsMatchIn(screens.last().texts.joinToString("\n")))
    }

    @Test
    fun theHeadMovesTheMorningShiftsStart() {
        val screens = device("$hub\ntap Morning\ntap 7:00 AM\ntap 8:00 AM\ntap Save")
        // The ward's own shift times, from the next roster on.
        assertTrue(screens.last().toString(), "M Morning 08:00–15:00" in screens.last())
    }

    @Test
    fun theHeadGivesTwoNursesTheirOwnNightLimitInTwoVisits() {
        // The hub's first Add (its fixed rules) opens the rules page; the other is the temporary rules'.
        val screens = device(
            "$hub\ntap Add #1\ntap Personal night limits\ntap Add nurse\ntap Noura Al Harthy\ntap Nights at most +\ntap Save" +
                "\ntap Personal night limits\ntap Add nurse\ntap Reem Al Siyabi\ntap Save",
        )
        // Nothing changed, nothing to save; the limit is saved from the next roster on, and the rules page counts her under it.
        assertTrue("Personal night limits No nurses" in screens.first { it.step == "tap Personal night limits" } && "You haven't changed anything." in screens.first { it.step == "tap Personal night limits" })
        assertTrue("Noura Al Harthy" in screens.after("tap Nights at most +") && "You haven't changed anything." !in screens.after("tap Nights at most +"))
        assertTrue("Saved. Applies from" in screens.first { it.step == "tap Save" } && "Personal night limits 1 nurse" in screens.first { it.step == "tap Save" })
        // The sheet opens again on the saved limit, offers only the others, and the next save keeps both.
        val again = screens.after("tap Personal night limits").texts
        assertEquals("4", again[again.lastIndexOf("Noura Al Harthy") + 2])
        val pick = screens.after("tap Add nurse").texts
        assertTrue("Noura Al Harthy" !in pick.drop(pick.indexOf("Choose a nurse")) && "Reem Al Siyabi" in pick.drop(pick.indexOf("Choose a nurse")))
        assertTrue(screens.last().toString(), "Personal night limits 2 nurses" in screens.last())
    }

    @Test
    fun theHeadLetsANurseLeadAndSetsAPublicHoliday() {
        val screens = device(
            "$hub\ntap can lead\ntap Can take charge of a shift\ntap Can take charge of a shift\nback" +
                "\ntap No public holidays set\ntap Add\ntap 28\ntap Add\ntap Remove\ntap Remove",
        )
        // The last nurse may lead, then no longer; the hub counts the leads as saved.
        val on = screens.indexOfFirst { it.step == "tap Can take charge of a shift" }
        fun leads(i: Int) = Regex("(\\d+) can lead").find(screens[i].texts.joinToString("\n"))!!.groupValues[1].toInt()
        assertTrue(leads(on) == leads(on - 1) + 1 && leads(on + 1) == leads(on - 1))
        // A day picked in the calendar is the ward's public holiday, until it is removed.
        val added = screens.last { it.step == "tap Add" }
        assertTrue(added.toString(), "Public holidays saved." in added && Regex("Public holidays: \\w+ 28 ").containsMatchIn(added.texts.joinToString("\n")))
        assertTrue(screens.last().toString(), "No public holidays added." in screens.last())
    }
}
