/*
 * Walks a support request through its form checks, sending, replying, closing and reopening.
 * missing returns the message for the first gap or null, admit sorts staged screenshots into a
 * tray plus a note, and create sends the request together with the tray's files. The attached file
 * is then fetched back by its URL through Messaging, and the server's notifications table is
 * checked for the admin's alert. Later replies and actions use the ticket id that create returned.
 */
package net.zalledor.shared.profile

import java.net.URL
import kotlinx.coroutines.runBlocking
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.messaging.Messaging
import net.zalledor.stubs.server.str
import net.zalledor.testing.StandIn
import net.zalledor.testing.freshSession
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Support requests against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val en = Strings.english

    @Test
    fun aRequestIsCheckedSentRepliedClosedAndReopened() = runBlocking {
        val session = freshSession()
        val support = Support(session, en, admin = false)
        // missing checks category, then subject, then body, treating blank text as missing; the
        // first gap found is reported.
        assertEquals(en[K.supportNeedCategory], support.missing(null, "x", "y", 0))
        assertEquals(en[K.supportNeedSubject], support.missing("TECHNICAL", " ", "y", 0))
        assertEquals(en[K.supportNeedBody], support.missing("TECHNICAL", "x", " ", 0))
        // A blank body passes when the last argument is 1 rather than 0.
        assertNull(support.missing("TECHNICAL", "x", " ", 1))
        val shot = byteArrayOf(9, 8, 7)
        // Of a GIF and a PNG only Screen.PNG stays, so the upper-case extension is accepted, and
        // the note explains the dropped file.
        val tray = support.admit(emptyList(), listOf(StagedShot("clip.gif", shot), StagedShot("Screen.PNG", shot)))
        assertEquals(1 to en[K.supportShotOnlyPictures], tray.tray.size to tray.note)

        // The subject goes out with spaces around it and the body empty; the ticket later shows
        // the subject trimmed.
        val sent = support.create("TECHNICAL", " The app freezes ", "", tray.tray)
        assertEquals(true to en[K.supportSent], sent.ok to sent.toast)
        // On success the new ticket id comes back in the refusal field.
        val id = sent.refusal!!
        val ticket = support.ticket(id)
        assertEquals(listOf("The app freezes", en[K.supportStateOpen], en[K.supportYou]), listOf(ticket.subject, ticket.state, ticket.messages.single().who))
        val file = ticket.messages.single().files.single()
        // The file read back by URL must equal the three bytes uploaded.
        assertArrayEquals(shot, URL(Messaging(session, en).fileUrl(file)).readBytes())
        assertTrue(StandIn.server.db.rows("notifications").any { it.str("account_id") == "acc-admin" && it.str("event_type") == "SupportTicketOpened" })

        // A blank reply is refused with the body message.
        assertEquals(false to en[K.supportNeedBody], support.reply(id, " ", emptyList()).let { it.ok to it.refusal })
        assertEquals(en[K.supportReplySent], support.reply(id, "Still frozen", emptyList()).toast)
        // Reopen is refused while the ticket is still open.
        assertEquals(false to en[K.supportErrNotClosed], support.act(id, "reopen").let { it.ok to it.toast })
        assertEquals(en[K.supportClosedToast], support.act(id, "close").toast)
        // A reply to a closed ticket is refused, with close set and the closed message.
        val refused = support.reply(id, "one more", emptyList())
        assertEquals(Triple(false, true, en[K.supportErrClosed]), Triple(refused.ok, refused.close, refused.refusal))
        assertEquals(en[K.supportReopenedToast], support.act(id, "reopen").toast)
        // After reopening, the ticket is listed under OPEN and not under CLOSED.
        assertTrue(support.tickets(Support.PAGE, "OPEN").rows.any { it.id == id })
        assertFalse(support.tickets(Support.PAGE, "CLOSED").rows.any { it.id == id })
    }
}
