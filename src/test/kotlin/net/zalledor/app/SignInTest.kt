/*
 * Runs each sign-in path as a script of taps, typed fields, waits and incoming links, and checks
 * the screen after each step, indexed from the first step. It covers the one-time welcome tour,
 * the emailed code with a wrong entry and a resend, the app's own email check, a password followed
 * by a mailed code, a missing Google account and the Apple redirect's state.
 */
package net.zalledor.app

import net.zalledor.stubs.device.device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in jobs through MainActivity, on the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun theWelcomeTourShowsOnceThenTheDoor() {
        val first = device("tap Next\ntap Next\ntap Get started")
        assertTrue("Stay in the loop" in first[1])
        assertTrue("Continue with email" in first.last())
        // A second run no longer shows the tour's Skip, so its seen state outlasts the first run.
        val next = device("screen").last()
        assertTrue("Continue with email" in next)
        assertFalse("Skip" in next)
    }

    @Test
    fun anEmailCodeSignsTheNurseInAfterAWrongCodeAndANewOne() {
        val screens = device(
            """
            tap Skip
            type Email :: nurse@alnoor.test
            tap Continue with email
            type Sign-in code :: 000000
            wait 30
            tap Resend code
            type Sign-in code :: {code nurse@alnoor.test}
            """,
        )
        // 0:30 counts down once the code is sent, and the wait runs it out before Resend code is
        // tapped.
        assertTrue("0:30" in screens[2])
        assertTrue("That code is incorrect or has expired." in screens[3])
        assertTrue("(toast) New code sent" in screens[5])
        assertEquals(listOf("Home (selected)", "Schedule", "Messages", "My profile"), screens.last().texts.takeLast(4))
    }

    @Test
    fun anEmptyOrMalformedEmailGetsTheAppsOwnMessage() {
        val screens = device("tap Skip\ntap Continue with email\ntype Email :: nurse@alnoor\ntap Continue with email")
        assertTrue("Enter a valid email address." in screens[1])
        // Typing clears the message, and an address without a domain ending brings it back on the
        // next tap.
        assertFalse("Enter a valid email address." in screens[2])
        assertTrue("Enter a valid email address." in screens[3])
    }

    @Test
    fun aPasswordWithASecondFactorOpensTheAdminCentre() {
        val screens = device(
            """
            tap Skip
            tap Sign in with password
            type Work email :: admin@alnoor.test
            type Password :: Admin#2023
            tap Continue
            type Password :: Admin#2024
            tap Continue
            type Sign-in code :: {code admin@alnoor.test}
            """,
        )
        // The first password is refused at step four; the second leads to the code screen at step
        // six.
        assertTrue("Incorrect email or password." in screens[4])
        assertTrue("Get a new code with your password" in screens[6])
        assertEquals(
            listOf("Overview (selected)", "Verification requests", "Accounts", "Reports", "Broadcasts"),
            screens.last().texts.takeLast(5),
        )
    }

    @Test
    fun googleFindsNoAccountOnThisDevice() {
        assertTrue("No Google account is set up on this device." in device("tap Skip\ntap Continue with Google").last())
    }

    @Test
    fun appleOpensItsPageAndOnlyTheAnswerToItsStateIsSent() {
        val screens = device(
            """
            tap Skip
            tap Continue with Apple
            link net.zalledor.android://apple?state={state}&id_token=unsigned
            tap Continue with Apple
            link net.zalledor.android://apple?state=another&id_token=unsigned
            """,
        )
        // The Apple step opens a view intent on Apple's authorize page.
        assertTrue(screens[1].texts.any { it.startsWith("(opens) android.intent.action.VIEW https://appleid.apple.com/auth/authorize?") })
        // the back end got the token and refused it (the stand-in checks no provider token)
        assertTrue("The Apple sign-in could not be verified." in screens[2])
        // A link whose state does not match gets the generic error instead, and its token is not
        // passed on.
        assertTrue("Something went wrong. Please try again." in screens[4])
    }
}
