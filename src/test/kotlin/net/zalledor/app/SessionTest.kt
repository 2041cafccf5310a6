/*
 * Drives the signed-in app through scripted device runs and checks the stored refresh token as
 * well as the screens. It covers three cases: a session that outlives an expired access token, a
 * session ended from another session of the same account, and an explicit sign-out. Screens are
 * indexed by step, and the sign-in steps fill the first four.
 */
package net.zalledor.app

import kotlinx.coroutines.runBlocking
import net.zalledor.shared.auth.Session
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import net.zalledor.testing.deviceSession
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Staying signed in, and signing out, through MainActivity on the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun theSignInLastsAcrossARestartThroughATokenRefresh() {
        val app = RuntimeEnvironment.getApplication() as ZalledorApplication
        // A one-second access token expires during the sleep below, so the later run has to
        // refresh it.
        System.setProperty("zalledor.server.accessTokenSeconds", "1")
        try {
            device(signInSteps("head.nurse@alnoor.test"))
            val refresh = app.store.read(Session.REFRESH)
            Thread.sleep(1500)
            val screen = device("screen").last()
            assertTrue("$screen", "Home (selected)" in screen)
            // A different refresh token shows that the refresh took place and stored its
            // successor.
            assertNotEquals(refresh, app.store.read(Session.REFRESH))
        } finally {
            // Cleared so that later tests get the usual token lifetime.
            System.clearProperty("zalledor.server.accessTokenSeconds")
        }
    }

    @Test
    fun aSessionEndedOnAllDevicesElsewhereSignsTheAppOut() {
        device(signInSteps("nurse@alnoor.test"))
        // A separate session for the same account ends every device's session, and the app's next
        // screen is the door.
        runBlocking { deviceSession("nurse@alnoor.test").signOut(allDevices = true) }
        assertTrue("Continue with email" in device("screen").last())
    }

    @Test
    fun signingOutReturnsToTheDoorForGood() {
        val screens = device(signInSteps("pending.nurse@mail.test") + "\ntap Sign out\ntap Sign out\nrestart\nscreen")
        assertTrue("Sign out?" in screens[4])
        assertTrue("Continue with email" in screens[5])
        assertTrue("Continue with email" in screens.last())
        assertNull((RuntimeEnvironment.getApplication() as ZalledorApplication).store.read(Session.REFRESH))
    }
}
