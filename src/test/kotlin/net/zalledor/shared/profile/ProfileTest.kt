/*
 * Checks Profile loading and account closure through sessions on the test server. Loading maps the
 * employee record into display fields: a name, a role line, the employment state, credentials with
 * a chip and detail, and skills; an account without an employee record fails with
 * Failure.NotFound. Closing takes two steps: closureImpact reports what blocks or follows closure,
 * acceptedWord checks the typed confirmation, and close takes only the word that acceptedWord
 * returned.
 */
package net.zalledor.shared.profile

import kotlinx.coroutines.runBlocking
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.testing.englishSession
import net.zalledor.testing.freshSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My profile and closing the account, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val en = Strings.english

    @Test
    fun theProfileShowsTheRecordWithItsCredentialsAndSkills() = runBlocking {
        val view = Profile(englishSession("nurse@alnoor.test"), en).load()
        assertEquals("Aisha Al Balushi", view.name)
        assertEquals("Staff Nurse · Intensive Care Unit", view.line)
        assertEquals(en[K.employmentActive], view.employment)
        val bls = view.credentials.first { it.name == "Basic Life Support" }
        // The chip is the expiring label and the detail counts the days left, here 40.
        assertEquals(en[K.certExpiring] to "Expires in 40 days", bls.chip to bls.detail)
        // Exactly one credential is a code, and it is still pending.
        val code = view.credentials.single { it.isCode }
        assertEquals("CCRN" to en[K.certPending], code.name to code.chip)
        assertEquals(listOf("Ventilator care", "Central line care"), view.skills)
        try {
            Profile(freshSession(), en).load()
            fail("an account without an employee record has no profile")
        } catch (_: Failure.NotFound) {
        }
    }

    @Test
    fun closingTakesTheWordAndAnotherApproverThenSignsOut() = runBlocking {
        val head = Profile(englishSession("head.nurse@alnoor.test"), en)
        val impact = head.closureImpact()!!
        assertEquals(en[K.closeAccountSoleApprover], impact.soleApprover)
        assertTrue(impact.shifts!!.startsWith("You have"))
        // A misspelled word is not accepted, so close can't be reached with it.
        assertNull(head.acceptedWord("clsoe"))
        // The sole approver is refused even with the right word, and the refusal says why.
        val refused = head.close(head.acceptedWord("close")!!)
        assertFalse(refused.ok)
        assertTrue(refused.refusal!!.startsWith("You're the only approver"))

        val session = freshSession()
        val profile = Profile(session, en)
        assertTrue(profile.closureImpact()!!.isEmpty)
        // The word is matched ignoring case and surrounding spaces, so " Close " is accepted.
        val closed = profile.close(profile.acceptedWord(" Close ")!!)
        assertEquals(true to en[K.accountClosedToast], closed.ok to closed.toast)
        // A successful close drops the session token, which signs the user out.
        assertFalse(session.hasToken)
    }
}
