package net.zalledor.shared.notifications

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.stubs.server.Call
import net.zalledor.stubs.server.bool
import net.zalledor.stubs.server.notify
import net.zalledor.stubs.server.with
import net.zalledor.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The notification log against the server stand-in. Each test signs up its own
 * account, so its log holds only what the test leaves in it through the stand-in's `notify`.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationLogTest {
    private val s = Strings.of("en")
    private val db get() = StandIn.server.db

    /** Leaves a notification for [email] as another area of the stand-in would. */
    private fun notify(email: String, family: String, type: String, link: String? = null) {
        val account = db.rows("accounts").first { it.str("email") == email }.str("id")!!
        Call(db, "POST", "/", emptyMap(), emptyMap(), JsonObject(emptyMap()), emptyMap())
            .notify(account, family, type, type to type, "-" to "-", link)
    }

    private fun rows(log: NotificationLog) = log.state.value.groups.flatMap { it.rows }

    private fun ids(log: NotificationLog) = rows(log).map { it.id }

    @Test
    fun bellChipsFilterAndPagesFollowTheServer() = runBlocking {
        val email = "f1@mail.test"
        val log = NotificationLog(StandIn.session(email), s, this)
        notify(email, "roster", "SchedulePublished", "/schedule")
        repeat(22) { notify(email, "leave", "LeaveApproved") }
        log.load()
        val view = log.state.value
        // The bell counts the unread, not the page.
        assertEquals(23, view.unreadTotal)
        assertEquals(s.fill(K.notifBellUnread, "count" to 23), view.bellLabel)
        // All first, then only the families with rows, in the app's order.
        assertEquals(listOf(null, "roster", "leave"), view.chips.map { it.family })
        assertEquals(20, ids(log).size)
        assertTrue(view.hasMore)
        log.loadMore()
        assertEquals(23, ids(log).toSet().size)
        assertFalse(log.state.value.hasMore)
        // A family shows only its rows; an empty family says so.
        log.load("roster")
        assertEquals(1, ids(log).size)
        log.load("swaps")
        assertEquals(s[K.notifFamilyEmpty], log.state.value.empty)
    }

    @Test
    fun openMarksReadAndGivesTheTargetForTheShell() = runBlocking {
        val email = "f3@mail.test"
        val log = NotificationLog(StandIn.session(email), s, this)
        notify(email, "roster", "SchedulePublished", "/schedule")
        notify(email, "account", "DataExportReady", "/settings")
        log.load()
        val export = rows(log).first { it.title == "DataExportReady" }.id
        val roster = rows(log).first { it.title == "SchedulePublished" }.id
        assertEquals("/m/my-schedule", log.open(roster, inManagerShell = true))
        // A link the app does not route opens nothing, yet the row is read.
        assertNull(log.open(export))
        assertEquals(0, log.state.value.unreadTotal)
        assertTrue(listOf(roster, export).all { db.find("notifications", it)!!.bool("read") == true })
        assertNull(log.open("ntf-1"))
    }

    @Test
    fun markAllReadClearAllAndDismissWithUndo() = runBlocking {
        val email = "f4@mail.test"
        val log = NotificationLog(StandIn.session(email), s, this)
        repeat(3) { notify(email, "coverage", "CoverageOffered") }
        log.load()
        log.markAllRead()
        assertFalse(log.state.value.anyUnread)
        assertEquals(0, log.state.value.unreadTotal)
        // A dismissed row hides at once and comes back on undo.
        val (a, b, c) = ids(log)
        log.dismiss(a) {}
        assertEquals(listOf(b, c), ids(log))
        log.undoDismiss(a)
        assertEquals(listOf(a, b, c), ids(log))
        // After the window the server forgets the row; one the server refuses comes back with the
        // failure said.
        var said: String? = null
        log.dismiss(a) {}
        log.dismiss(b) { said = it }
        db.update("notifications", b) { it.with("dismissed" to true) }
        delay(NotificationLog.UNDO_SECONDS * 1_000L + 1_500)
        assertEquals(s[K.notifDismissFailed], said)
        assertEquals(listOf(b, c), ids(log))
        assertEquals(true, db.find("notifications", a)!!.bool("dismissed"))
        // Clear all.
        log.clearAll()
        assertEquals(s[K.notificationsEmpty], log.state.value.empty)
    }

    @Test
    fun aStoppedKindIsNoLongerLeftUntilTurnedBackOn() = runBlocking {
        val email = "f6@mail.test"
        val log = NotificationLog(StandIn.session(email), s, this)
        notify(email, "announcements", "Announcement")
        notify(email, "account", "VerificationApproved")
        log.load()
        assertEquals(mapOf("Announcement" to true, "VerificationApproved" to false), rows(log).associate { it.eventType to it.silenceable })
        log.setType("Announcement", enabled = false)
        notify(email, "announcements", "Announcement")
        log.load()
        assertEquals(2, ids(log).size)
        // Undo turns it back on.
        log.setType("Announcement", enabled = true)
        notify(email, "announcements", "Announcement")
        log.load()
        assertEquals(3, ids(log).size)
        // A kind that may not be stopped is refused.
        assertTrue(runCatching { log.setType("VerificationApproved", enabled = false) }.exceptionOrNull() is Failure)
    }
}
