package net.zalledor.shared.schedule

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.runBlocking
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sharing a schedule as a calendar file, a spreadsheet and a link, and revoking the link. */
@RunWith(RobolectricTestRunner::class)
class SharingTest {
    /**
     * Opens a real HTTP connection and returns only the response code, so the link is checked as
     * an outside client sees it.
     */
    private fun status(url: String) = (URI(url).toURL().openConnection() as HttpURLConnection).responseCode

    @Test
    fun calendarFileAndALinkThatEndsWhenRevoked() = runBlocking {
        val sharing = Sharing(StandIn.session("nurse@alnoor.test"), Strings.english)
        val me = ShareSubject.mine
        val ics = sharing.calendarFile(me).file!!
        assertEquals("text/calendar", ics.mimeType)
        assertTrue(ics.bytes.decodeToString().contains("BEGIN:VEVENT"))
        assertTrue(sharing.mayMint(me))
        val made = sharing.createLink(me)
        val url = made.text!!
        assertEquals(200, status(url))
        val link = sharing.links(me).single()
        assertFalse(sharing.expired(link))
        assertEquals(Strings.english.get(K.shareLinkRevoked), sharing.revoke(link).notice)
        // Revoking keeps the link listed: links still holds exactly one, now reported expired.
        assertTrue(sharing.expired(sharing.links(me).single()))
        assertEquals(410, status(url))
    }

    @Test
    fun aWardIsSharedOnlyByWhoPublishesIt() = runBlocking {
        val ward = ShareSubject("dep-icu", "ICU", "sch-icu")
        val nurse = Sharing(StandIn.session("nurse@alnoor.test"), Strings.english)
        assertFalse(nurse.mayMint(ward))
        // A refusal comes back as a result with null text and the error title, not as a thrown
        // Failure.
        val refused = nurse.createLink(ward)
        assertNull(refused.text)
        assertEquals(Strings.english.get(K.forbiddenTitle), refused.error)
        val head = Sharing(StandIn.session("head.nurse@alnoor.test"), Strings.english)
        assertTrue(head.mayMint(ward))
        val csv = head.spreadsheet(ward).file!!
        assertEquals("roster-dep-icu-sch-icu.csv", csv.name)
        // Trimmed first, so a trailing newline adds no empty line to the count.
        assertEquals(9, csv.bytes.decodeToString().trim().lines().size)
        assertNotNull(head.createLink(ward).text)
    }
}
