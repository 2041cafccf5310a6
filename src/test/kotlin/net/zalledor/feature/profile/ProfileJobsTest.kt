/*
 * Drives the profile and settings screens through the device stub, with each test signed in to its
 * own seeded account. The `profile` helper adds sign-in and the profile tab, then drops the first
 * four screens. So `s[0]` is the profile tab, and `s[i]` is the screen left by the i-th extra
 * step. `consent` sets an account's usage-data choice straight through the API. `app` reads the
 * application's stored look and telemetry install id. These let tests check state that the screens
 * alone don't show.
 */
package net.zalledor.feature.profile

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.app.ZalledorApplication
import net.zalledor.stubs.device.DeviceServer
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import net.zalledor.testing.deviceSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The profile and settings jobs through MainActivity, signed in on the server stand-in. */
// Native graphics, as on a phone: the picked pictures are decoded and made smaller.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /** Signs [email] in, opens the profile tab, then plays [steps]. */
    private fun profile(email: String, vararg steps: String) =
        device(listOf(signInSteps(email), "tap My profile", *steps).joinToString("\n")).drop(4)

    /** Sets [email]'s usage-data choice on the server stand-in, as her session on another phone would. */
    private fun consent(email: String, on: Boolean) = runBlocking {
        // Runs a blocking PUT with the body `{"enabled": on}` in that account's own session.
        deviceSession(email).api.put("/accounts/me/telemetry-consent", buildJsonObject { put("enabled", on) })
    }

    /**
     * A getter, so each read fetches the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ZalledorApplication

    @Test
    fun theProfileShowsTheRecordTheVersionTheLegalPagesTheLicencesAndTheTour() {
        // Each back returns to the profile, so the licences screen is `s[3]` and the welcome
        // screens are `s[5]`.
        val s = profile("nurse@alnoor.test", "tap Terms of use", "back", "tap Open-source licences", "back", "tap Show the welcome screens again")
        assertTrue("Aisha Al Balushi" in s[0] && "Basic Life Support" in s[0] && "Version \u20661.0.0\u2069" in s[0])
        assertTrue("These terms apply" in s[1])
        assertTrue("Kotlin standard library" in s[3])
        assertTrue("See your roster by week or month, and who is on duty with you." in s[5])
    }

    /** The look; the language, the profile card's texts with it, both ways. */
    @Test
    fun theLookAndTheLanguageSwitchAndLastAcrossARestart() {
        // `s[4]` follows the Arabic tap, `s[6]` is the profile after the restart, and `s[8]`
        // follows the English tap.
        val s = profile("nurse@alnoor.test", "tap Appearance", "tap Dark", "tap Language", "tap العربية", "restart", "link /profile", "tap اللغة", "tap English")
        assertTrue("Appearance Dark" in s[2])
        assertTrue("ملفي الشخصي" in s[4] && "على رأس العمل" in s[4] && "My profile" !in s[4] && "Active" !in s[4])
        assertTrue("ملفي الشخصي" in s[6] && "داكن" in s[6])
        assertTrue("Active" in s[8] && "Expires in 40 days" in s[8] && "على رأس العمل" !in s[8])
        // The dark look stays stored after the language switches back.
        assertEquals("dark", app.look)
    }

    @Test
    fun thePhoneIsSavedThePhotoComesAndGoesAndASignInUnlinks() {
        // The app's own drawable stands in as the picked gallery image.
        val picture = "src/main/res/drawable/brand_mark.png"
        // Saving with a number but no country (`s[3]`) only asks for the country. The photo is
        // saved at `s[10]` and removed at `s[12]`. The two Unlink taps ask and then confirm, at
        // `s[15]`.
        val s = profile(
            "nurse@alnoor.test", "tap Edit profile", "type Phone number :: 91234567", "tap Save", "tap Choose country", "tap Oman", "tap Save",
            "back", "tap Edit profile",
            "tap Choose from gallery", "pick $picture", "tap Remove photo", "tap Remove", "tap Use my Google photo",
            "tap Unlink", "tap Unlink", "tap Link",
        )
        assertTrue("Choose the phone number's country." in s[3])
        assertTrue("Phone number saved" in s[6])
        assertTrue(s[8].texts.any { "91234567" in it })
        assertTrue("Photo saved" in s[10] && "Remove photo" in s[10])
        assertTrue("Photo removed" in s[12] && "Remove photo" !in s[12])
        assertTrue("Link your Google account first." in s[13])
        assertTrue("Apple account unlinked" in s[15])
        // No Google account is set up under Robolectric: the link ends in the code's own failure line.
        assertTrue("Something went wrong. Please try again." in s[16])
    }

    @Test
    fun theEmailChangesOnlyWithTheCodeSentToTheNewAddressAndAChangeCancels() {
        // The first Send code leaves the change pending (`s[3]`), and Cancel change undoes it
        // (`s[4]`). The second try ends at Verify (`s[8]`).
        val s = profile(
            "noura.nurse@alnoor.test", "tap Sign-in and security", "type New email :: noura.new@alnoor.test", "tap Send code",
            "tap Cancel change", "type New email :: noura.new@alnoor.test", "tap Send code",
            "type Sign-in code :: {code noura.new@alnoor.test}", "tap Verify",
        )
        assertTrue("Email change pending" in s[3])
        assertTrue("Email change cancelled" in s[4] && "Change email" in s[4])
        assertTrue("Your sign-in email has been changed" in s[8] && "noura.new@alnoor.test" in s[8])
    }

    @Test
    fun anotherDeviceIsSignedOutAndLeavesTheList() {
        // The first Sign out asks and the second one confirms, so the tablet is gone at `s[3]`.
        val s = profile("nurse@alnoor.test", "tap Signed-in devices", "tap Sign out", "tap Sign out")
        assertTrue("Samsung Galaxy Tab S9" in s[1] && "This device" in s[1])
        assertTrue("Device signed out" in s[3] && "Samsung Galaxy Tab S9" !in s[3])
    }

    @Test
    fun notificationsPrivacyAndUsageDataKeepWhatIsSet() {
        // Quiet hours shows its From field at `s[2]`. Opening Notifications again at `s[10]`
        // checks that it stayed on.
        val s = profile(
            "nurse@alnoor.test", "tap Notifications", "tap Quiet hours", "back", "tap Privacy", "tap Show when I'm online", "back",
            "tap Help improve Zalledor", "tap Share usage data", "back", "tap Notifications",
        )
        assertTrue("From" in s[2] && "From" !in s[1])
        // Either text passes, since the starting privacy choice is not fixed.
        assertTrue("Others won't see when you're online" in s[5] || "Others can see when you're online" in s[5])
        // The switch turns the nurse's usage data from what she chose before (another test may have chosen it).
        assertTrue("Help improve Zalledor ${if ("Help improve Zalledor On" in s[0]) "Off" else "On"}" in s[9])
        assertTrue("From" in s[10])
    }

    /** Each account's usage data follows its choice on the server, and a leave sent reaches the server as its event. */
    @Test
    fun usageDataIsEachAccountsOwnAndCarriesALeaveSent() {
        // The two accounts start with opposite choices, so each profile shows its own.
        consent("nurse@alnoor.test", true)
        consent("head.nurse@alnoor.test", false)
        // A day of annual leave 40 days on, clear of the nurse's seeded leaves, on its month's page.
        val day = LocalDate.now().plusDays(40)
        // This is one Next tap for each month boundary crossed. On the 25th of a 31-day month, 40
        // days on lands in the month after next, so two taps.
        val pages = List(ChronoUnit.MONTHS.between(YearMonth.now(), YearMonth.from(day)).toInt()) { "tap Next" }
        // The day is tapped twice, once as start and once as end. The step count before the send
        // depends on the page taps, so the assertion counts from the end: send at `size - 11`,
        // back at `size - 9`, and the nurse's profile at `size - 7`.
        val s = device(
            listOf(
                signInSteps("nurse@alnoor.test"), "tap Messages", "tap Requests", "tap New request", "tap Leave request", "tap Choose a type",
                "tap Annual leave", *pages.toTypedArray(), "tap ${day.dayOfMonth}", "tap ${day.dayOfMonth}", "tap Continue", "tap Send request",
                "tap Back to home", "back", "screen", "tap My profile", "tap Sign out", "tap Sign out",
                "type Email :: head.nurse@alnoor.test", "tap Continue with email", "type Sign-in code :: {code head.nurse@alnoor.test}", "tap My profile",
            ).joinToString("\n"),
        )
        // Closed and opened again, the app sends what it queued.
        assertTrue("Request sent" in s[s.size - 11] && "(the app is closed)" in s[s.size - 9] && "Help improve Zalledor On" in s[s.size - 7])
        assertTrue("leave_submitted" in DeviceServer.events(app.telemetry.installId))
        assertTrue("Help improve Zalledor Off" in s.last())
    }

    /** The crash report: an uncaught error is kept, sent at the next start and read in the admin's app errors. */
    @Test
    fun aCrashIsSentAtTheNextStartToTheAdminsAppErrors() {
        consent("nurse@alnoor.test", true)
        device(signInSteps("nurse@alnoor.test"))
        // The join waits until the thread has died of its uncaught error, before the next run
        // starts.
        Thread { throw IllegalStateException("The roster froze at midnight") }.apply { start(); join() }
        // This run has no sign-in steps: it starts from the nurse still signed in, signs her out
        // and signs the admin in.
        val s = device(
            listOf(
                "tap My profile", "tap Sign out", "tap Sign out", "tap Sign in with password", "type Work email :: admin@alnoor.test",
                "type Password :: Admin#2024", "tap Continue", "type Sign-in code :: {code admin@alnoor.test}", "tap App errors",
            ).joinToString("\n"),
        )
        assertTrue("The roster froze at midnight" in s.last())
    }

    @Test
    fun aCopyOfMyDataIsRequestedListedAndSaved() {
        // The second Request a copy confirms the first. The Download tap opens a create-document
        // intent, and the pick gives it a file under target.
        val s = profile("nurse@alnoor.test", "tap Download my data", "tap Request a copy", "tap Request a copy", "tap Download", "pick target/my-data.zip")
        assertTrue("Copy requested. We'll let you know when it's ready." in s[3] && "Ready" in s[3])
        assertTrue(s[4].texts.any { it.startsWith("(opens) android.intent.action.CREATE_DOCUMENT") })
        assertTrue("File saved" in s[5])
        // `size()` counts the archive's entries, so an empty zip fails.
        assertTrue(ZipFile("target/my-data.zip").use { it.size() > 0 })
    }

    @Test
    fun theAccountClosesOnlyWithTheWordAndSignsOut() {
        // The first Close my account is tapped before CLOSE is typed (`s[2]`). Then one tap asks
        // (`s[4]`) and the next confirms (`s[5]`).
        val s = profile(
            "reem.nurse@alnoor.test", "tap Close account", "tap Close my account", "type Type CLOSE to confirm. :: CLOSE",
            "tap Close my account", "tap Close my account",
        )
        // Either heading passes for the first close-account screen.
        assertTrue("You have" in s[1] || "What happens when you close your account" in s[1])
        assertTrue("That doesn't match. Type CLOSE to confirm." in s[2])
        assertTrue("Close your account?" in s[4])
        assertTrue("Sign in" in s[5] && "Your account has been closed." in s[5])
    }

    @Test
    fun aSupportRequestIsCheckedSentRepliedClosedAndReopened() {
        val shot = "src/main/res/drawable/brand_mark.png"
        // Send with no topic (`s[3]`) leaves the form open. The second Send (`s[9]`) opens the
        // request, showing its screenshot. The two Close request taps ask and then confirm.
        val s = profile(
            "nurse@alnoor.test", "tap Help and support", "tap New request", "tap Send", "tap Technical problem",
            "type Subject :: The app logs me out", "type Message :: Every night at midnight.", "tap Add screenshot", "pick $shot", "tap Send",
            "type Write a reply… :: It happened again.", "tap Send reply", "tap Close request", "tap Close request", "tap Reopen",
        )
        assertTrue("Next month's roster is not showing" in s[1])
        assertTrue("Choose a topic." in s[3])
        assertTrue("The app logs me out" in s[9] && "Every night at midnight." in s[9] && "Open screenshot" in s[9])
        assertTrue("It happened again." in s[11])
        assertTrue("Request closed" in s[13] && "Reopen" in s[13])
        assertTrue("Request reopened" in s[14] && "Send reply" in s[14])
        // The topic error is gone once the request is sent.
        assertFalse("Choose a topic." in s[9])
    }
}
