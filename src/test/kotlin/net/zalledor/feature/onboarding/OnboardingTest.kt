/*
 * Drives the onboarding flow one step at a time, each test on its own new or seeded account. Every
 * test feeds `device` a script of sign-in steps followed by its own taps and typing, and reads the
 * list of screens it gets back. `screens[3]` is the first onboarding screen after sign-in, and
 * each later index is the screen left by the next step. `registrant` saves part of an account
 * through the shared Onboarding code beforehand, so a test can start at a later step.
 */
package net.zalledor.feature.onboarding

import kotlinx.coroutines.runBlocking
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.onboarding.Onboarding
import net.zalledor.shared.onboarding.ProfileForm
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import net.zalledor.testing.deviceSession
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The onboarding steps through MainActivity, each for a new account on the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Test
    fun aNewAccountSavesItsProfile() {
        val screens = device(
            signInSteps("a8@mail.test") + """

            tap Continue
            type First name :: Noor
            type Middle name :: Salim
            type Last name :: Al Habsi
            tap Female
            tap Omani citizen
            type Civil number :: 80000008
            type Employee number :: 55120
            tap Continue
            """,
        )
        // Index 4 is the Continue tapped on the empty form, so every field still flags "Required".
        assertTrue("Set up your profile" in screens[3])
        assertTrue("Required" in screens[4])
        assertTrue("Your workplace" in screens.last())
    }

    @Test
    fun theWorkplaceIsPickedLevelByLevel() {
        // With no workplace saved, sign-in lands on the workplace picker rather than the profile
        // form.
        registrant("a9@mail.test", "80000009", workplace = false)
        val screens = device(
            signInSteps("a9@mail.test") + """

            tap Oman
            tap Muscat
            tap Bawshar
            tap Ministry of Health
            tap Al Noor General Hospital
            tap Continue
            """,
        )
        assertTrue("Your workplace" in screens[3])
        assertTrue("What's your job at" in screens.last())
    }

    @Test
    fun theJobRequestIsSentForApproval() {
        // With the workplace already saved, sign-in lands on the job step. In the script, the
        // first Send for approval (index 6) has no mobile number yet, and the second one has it.
        registrant("a10@mail.test", "80000010", workplace = true)
        val screens = device(
            signInSteps("a10@mail.test") + """

            tap Staff Nurse
            tap Intensive Care Unit
            tap Send for approval
            tap Country
            tap Oman
            type Mobile number :: 91234567
            tap Send for approval
            """,
        )
        assertTrue("Required" in screens[6])
        assertTrue("Waiting for verification" in screens.last())
        assertTrue("Staff Nurse · Intensive Care Unit" in screens.last())
    }

    @Test
    fun theStatusShowsTheRequestAndItsNotices() {
        // This account is seeded as pending. The Check again tap (index 4) shows the notice, and
        // Got it (index 5) dismisses it.
        val screens = device(signInSteps("pending.nurse@mail.test") + "\ntap Check again\ntap Got it")
        assertTrue("Waiting for verification" in screens[3])
        assertTrue("Staff Nurse · Surgical Ward 3" in screens[3])
        assertTrue("Request received" in screens[4])
        assertTrue("Request received" !in screens[5])
    }

    /** Signs [email] up and saves its profile (and its workplace) through the app's own Onboarding. */
    private fun registrant(email: String, civil: String, workplace: Boolean) = runBlocking {
        // `check` throws IllegalStateException if a save is not ok, so the test stops before any
        // screen is played.
        val onboarding = Onboarding(deviceSession(email), Strings.english)
        check(onboarding.saveProfile(ProfileForm("FEMALE", "Noor", "Salim", "Al Habsi", "OMANI", "OM", civil, "55120", null, "")).ok)
        if (workplace) check(onboarding.saveWorkplace("hos-noor").ok)
    }
}
