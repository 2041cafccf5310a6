package net.zalledor.feature.manager

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The team screens through MainActivity: an employee's page and details, the policies and their editor, the acting head, announcements. */
@RunWith(RobolectricTestRunner::class)
class TeamScreensTest {
    @Test
    fun theHeadOpensANurseOnDutyAndEditsHerDetails() {
        val screens = device(signInSteps("head.nurse@alnoor.test") + "\n" + listOf(
            "tap Aisha Al Balushi", "tap Edit details", "type Civil number :: 12345678", "type Reason :: Card renewed", "tap Save",
        ).joinToString("\n"))
        val page = screens[4]
        assertTrue(page.toString(), listOf("30102 · Active", "Shifts", "Workload", "(team average", "Edit details").all { it in page })
        // The reason is checked before saving: a short one keeps the sheet's own message.
        assertTrue(screens[6].toString(), "Give a reason of at least 10 characters." in screens[6].texts)
        assertTrue(screens[8].toString(), "Changes saved" in screens[8])
    }

    @Test
    fun theManagerReadsThePoliciesAndSendsAnAnnouncement() {
        val screens = device(signInSteps("manager@alnoor.test") + "\n" + listOf(
            "tap More", "tap Rules", "back", "tap Announcements", "tap New announcement", "tap By role", "tap Staff Nurse",
            "type Title :: Lift out of service", "type Message :: Use the east lift today.", "tap Send", "tap Send",
        ).joinToString("\n"))
        assertTrue(screens[5].toString(), listOf("Fixed rules", "Rest between shifts", "Flexible rules", "Lone nights").all { it in screens[5] })
        // The composer asks for a title and a message before sending, and counts the reach of the role picked.
        assertTrue(screens[8].toString(), "Add a title and a message." in screens[8].texts)
        assertTrue(screens[12].toString(), "This will reach" in screens[12] && "Add a title and a message." !in screens[12].texts)
        assertTrue(screens.last().toString(), listOf("Lift out of service", "By role", "Announcement sent.").all { it in screens.last() })
    }

    @Test
    fun theHeadNurseSendsAnAnnouncementToPeopleSheChose() {
        // For a ward's sender: her profile's Ward section opens the announcements, whose people audience only she has.
        val screens = device(signInSteps("head.nurse@alnoor.test") + "\n" + listOf(
            "tap My profile", "tap Announcements", "tap New announcement", "tap Selected people",
            "type Title :: Bring your badge", "type Message :: Badge checks at the ICU door from Sunday.", "tap Noura Al Harthy", "tap Send", "tap Send",
        ).joinToString("\n"))
        assertTrue(screens[9].toString(), "Choose who should receive it." in screens[9].texts)
        assertTrue(screens[11].toString(), "This will reach 1 person" in screens[11])
        assertTrue(screens.last().toString(), listOf("Bring your badge", "Announcement sent.").all { it in screens.last() })
    }

    @Test
    fun theHeadSchedulesAWardRuleChangeAndCancelsIt() {
        // The head nurse holds policy.manage for her ward; its rules page (the hub's first Add) opens the policy editor.
        val screens = device(signInSteps("head.nurse@alnoor.test") + "\n" + listOf(
            "tap Schedule", "tap Generate roster", "tap Add #1", "tap Hours a week", "type Value :: 80", "type Value :: 44",
            "tap Apply from", "tap Save", "tap Hours a week", "tap Cancel scheduled change", "tap Cancel scheduled change",
        ).joinToString("\n"))
        fun after(step: String) = screens.last { it.step == step }
        // A value out of the rule's range keeps the field's own message; from today the change would reach the published roster.
        assertTrue(after("type Value :: 80").toString(), "This value is outside the allowed range." in after("type Value :: 80"))
        assertTrue("1 published roster is affected." in after("type Value :: 44") && "No published rosters are affected." in after("tap Apply from"))
        // Saved from the day after it, the change is scheduled; cancelled after the question, the current value stays.
        assertTrue(after("tap Hours a week").toString(), "Scheduled change · 44" in after("tap Hours a week"))
        assertTrue(screens.last().toString(), "Scheduled change cancelled." in screens.last() && "Hours a week 48 hours" in screens.last())
    }

    @Test
    fun theHeadAppointsAnActingHeadWhoHoldsTheDeskUntilTheWindowEnds() {
        // Noura, acting head from today, signs in to the head's desk; once the head ends the window, to the nurse's Home.
        val again = { email: String -> listOf("link /profile", "tap Sign out", "tap Sign out", "type Email :: $email", "tap Continue with email", "type Sign-in code :: {code $email}") }
        val screens = device(signInSteps("head.nurse@alnoor.test") + "\n" + (listOf(
            "tap My profile", "tap Deputies", "tap Appoint acting head", "type Search staff :: Noura", "tap Noura Al Harthy", "tap Make deputy", "tap Appoint",
        ) + again("noura.nurse@alnoor.test") + "link /notifications" + again("head.nurse@alnoor.test") +
            listOf("tap My profile", "tap Deputies", "tap End appointment", "tap End appointment") + again("noura.nurse@alnoor.test")).joinToString("\n"))
        val acting = screens.first { it.step == "type Sign-in code :: {code noura.nurse@alnoor.test}" }
        assertTrue(acting.toString(), "Needs you now" in acting && "Requests waiting" in acting)
        // Her notice reads the window's days in words.
        val today = LocalDate.now(ZoneId.of("Asia/Muscat"))
        val day = { d: LocalDate -> DateTimeFormatter.ofPattern("EEE d MMM y", Locale.ENGLISH).format(d) }
        val notices = screens[screens.indexOf(acting) + 1]
        assertTrue(notices.toString(), "You act as head of the ward from ${day(today)} to ${day(today.plusDays(6))}." in notices)
        assertTrue(screens.last().toString(), "Next shift" in screens.last() && "Needs you now" !in screens.last())
    }

    @Test
    fun aFromPickedPastTheEndOfTheActingHeadsWindowMovesTheEndAlong() {
        // The range starts today to a week on; a From ten days on leaves no range that runs backwards.
        val today = LocalDate.now(ZoneId.of("Asia/Muscat"))
        val later = today.plusDays(10)
        val screens = device(signInSteps("head.nurse@alnoor.test") + "\n" + (listOf(
            "tap My profile", "tap Deputies", "tap Appoint acting head", "tap From $today",
        ) + (if (later.month != today.month) listOf("tap Change to next month") else emptyList()) + listOf(
            "tap ${DateTimeFormatter.ofPattern("MMMM d, y", Locale.ENGLISH).format(later)}", "tap Choose",
        )).joinToString("\n"))
        assertTrue(screens.last().toString(), "From $later" in screens.last() && "To $later" in screens.last())
    }
}
