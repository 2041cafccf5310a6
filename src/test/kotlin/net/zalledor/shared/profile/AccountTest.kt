/*
 * Exercises Account against the StandIn server: each call returns a result with an ok flag, a
 * toast or a field error, and settings() reads the saved state back. The phone, photo and email
 * tests use freshSession, so their changes leave the seeded nurse untouched. The provider test and
 * the first half of the device test use the nurse's seeded links and sessions, and the second half
 * opens two sessions of one fresh account.
 */
package net.zalledor.shared.profile

import java.net.URL
import kotlinx.coroutines.runBlocking
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.stubs.server.obj
import net.zalledor.stubs.server.str
import net.zalledor.testing.StandIn
import net.zalledor.testing.englishSession
import net.zalledor.testing.freshSession
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account settings against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val en = Strings.english

    @Test
    fun thePhoneIsCheckedSavedAndReadBack() = runBlocking {
        val account = Account(freshSession(), en)
        val before = account.settings()
        // savePhone compares against the before snapshot, so a blank number with no country is
        // told as nothing changed, not as an error.
        assertEquals(en[K.editProfileNothingChanged], account.savePhone(before, null, "  ").toast)
        // A number with no country gets one phone error, and malformed digits get another.
        assertEquals("Choose the phone number's country.", account.savePhone(before, null, "92345678").phoneError)
        assertEquals("Enter a valid phone number.", account.savePhone(before, "OM", "92-ab").phoneError)
        // Surrounding spaces are trimmed: the saved national number reads back as 92345678.
        assertEquals(en[K.accountSavedToast], account.savePhone(before, "OM", " 92345678 ").toast)
        assertEquals("OM" to "92345678", account.settings().let { it.phoneCountry to it.phoneNational })
    }

    @Test
    fun thePhotoIsUploadedServedAndRemoved() = runBlocking {
        val account = Account(freshSession(), en)
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        assertEquals(true to en[K.photoSavedToast], account.uploadPhoto(bytes, "me.png").let { it.ok to it.toast })
        val url = account.settings().photoUrl!!
        // photoUrl is relative, so it is joined to the server's base URL, and the fetched bytes
        // must match the upload.
        assertArrayEquals(bytes, URL(StandIn.server.baseUrl + url).readBytes())
        // Taking the Google photo needs a linked Google account, which a fresh account does not
        // have.
        assertEquals(false to "Link your Google account first.", account.googlePhoto().let { it.ok to it.toast })
        assertEquals(true to en[K.photoRemovedToast], account.removePhoto().let { it.ok to it.toast })
        assertNull(account.settings().photoUrl)
    }

    @Test
    fun aProviderUnlinksOnceAndNoTokenLinksOne() = runBlocking {
        val account = Account(englishSession("nurse@alnoor.test"), en)
        assertTrue(account.settings().apple)
        assertEquals(true to "Apple account unlinked", account.unlink("apple").let { it.ok to it.toast })
        assertFalse(account.settings().apple)
        // Unlinking a second time finds nothing and gives the not-found message.
        assertEquals(false to en[K.errorNotFound], account.unlink("apple").let { it.ok to it.toast })
        // A made-up token fails verification, so no provider gets linked.
        assertEquals(false to "The Google sign-in could not be verified.", account.link("google", "token").let { it.ok to it.toast })
    }

    @Test
    fun theEmailChangesOnlyWithTheCodeSentToTheNewAddress() = runBlocking {
        val account = Account(freshSession(), en)
        val email = account.settings().email
        assertEquals(en[K.loginEmailInvalid], account.sendEmailChange("not-an-email").fieldError)
        assertEquals(en[K.securitySame], account.sendEmailChange(email).fieldError)
        assertEquals(en[K.securityInUse], account.sendEmailChange("nurse@alnoor.test").fieldError)
        val next = "moved.${System.nanoTime()}@mail.test"
        assertTrue(account.sendEmailChange(next).ok)
        assertEquals(next, account.settings().pendingEmail)
        // The code goes to the new address, so the test reads it from the server's database, under
        // the account that still has the old email.
        val code = StandIn.server.db.rows("accounts").first { it.str("email") == email }.obj("email_change")!!.str("code")!!
        assertEquals(en[K.otpTooShort], account.verifyEmailChange("12").refusal)
        // Any code but the real one: 222222 if the real code is 111111, else 111111.
        assertEquals("That code is not right.", account.verifyEmailChange(if (code == "111111") "222222" else "111111").refusal)
        assertEquals(true to en[K.securityChangedToast], account.verifyEmailChange(code).let { it.ok to it.toast })
        assertEquals(next to null, account.settings().let { it.email to it.pendingEmail })
        // A second change is started only so the cancel can be shown clearing the pending email.
        assertTrue(account.sendEmailChange("again.${System.nanoTime()}@mail.test").ok)
        assertEquals(en[K.securityCancelledToast], account.cancelEmailChange().toast)
        assertNull(account.settings().pendingEmail)
    }

    @Test
    fun devicesEndOneAtATimeOrAllButThisOne() = runBlocking {
        val nurse = Account(englishSession("nurse@alnoor.test"), en)
        val tablet = nurse.sessions().single { it.title == "Samsung Galaxy Tab S9 · Android 14" }
        // The version sits between Unicode left-to-right isolate marks, so it reads in order
        // inside text of either direction.
        assertEquals("App \u20661.4.0\u2069", tablet.build)
        assertEquals(en[K.sessionsEndedToast], nurse.endSession(tablet.id).toast)
        assertTrue(nurse.sessions().none { it.id == tablet.id })

        val here = freshSession()
        // Signing in again with the same email gives the account a second session.
        val elsewhere = englishSession(Account(here, en).settings().email)
        val account = Account(here, en)
        // Exactly one of the two sessions is current; sorting and reversing the flags gives true,
        // then false.
        assertEquals(listOf(true, false), account.sessions().map { it.current }.sorted().reversed())
        assertEquals(en[K.sessionsEndedOthersToast], account.endOthers().toast)
        // endOthers leaves only this device, and the other session is refused on its next call.
        assertEquals(1, account.sessions().size)
        try {
            Account(elsewhere, en).settings()
            fail("the other device is signed out")
        } catch (_: Failure) {
        }
    }
}
