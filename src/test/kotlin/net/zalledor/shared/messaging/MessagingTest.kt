package net.zalledor.shared.messaging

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

/**
 * Messaging jobs E1–E4 and E16–E18 through Messaging and ChatThread, signed in to the server
 * stand-in as the nurse (Aisha) and the head nurse (Mariam), who share the seeded chat conv-hn-rn.
 */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    companion object {
        // One sign-in each for the whole class: the stand-in paces codes per email.
        val nurse by lazy { Messaging(StandIn.session("nurse@alnoor.test"), Strings.english) }
        val head by lazy { Messaging(StandIn.session("head.nurse@alnoor.test"), Strings.english) }
    }

    @Test
    fun inboxCountsUnreadAndBulkActionsChangeOnlyWhatTheyCan() = runBlocking<Unit> {
        val chats = nurse.conversations(archived = false)
        val icu = chats.first { it.id == "conv-icu" }
        val fatma = chats.first { it.id == "conv-rn-rn" }
        // Groups come first; a direct chat is named after the other person.
        assertEquals("conv-icu", chats.first().id)
        assertEquals("Fatma Al Rawahi", nurse.row(fatma).title)
        assertEquals(1, fatma.unreadCount)

        // A group cannot be archived: nothing changes and no undo is offered.
        val refused = nurse.apply(ChatAction.Archive, listOf(icu), null)
        assertTrue(refused.changed.isEmpty())
        assertNull(refused.undo)

        val archived = nurse.apply(ChatAction.Archive, listOf(fatma), null)
        assertEquals(setOf("conv-rn-rn"), archived.changed)
        assertEquals(ChatAction.Unarchive, archived.undo)
        assertTrue(nurse.conversations(archived = true).any { it.id == "conv-rn-rn" })
        assertEquals(1, nurse.unread().archivedUnreadConversations)
        nurse.apply(ChatAction.Unarchive, listOf(fatma), null)

        nurse.apply(ChatAction.MarkRead, listOf(fatma), null)
        nurse.apply(ChatAction.Mute, listOf(fatma), MutePreset("1d", 86400))
        val after = nurse.conversations(archived = false).first { it.id == "conv-rn-rn" }
        assertEquals(0, after.unreadCount)
        assertTrue(after.muted && !after.mutedForever)
        assertEquals(listOf(ChatAction.Pin, ChatAction.Unmute, ChatAction.MarkUnread, ChatAction.Archive), offeredActions(listOf(after)))
        nurse.apply(ChatAction.Unmute, listOf(after), null)
    }

    @Test
    fun directChatOpensOnceAndRefusesAnUnknownColleague() = runBlocking<Unit> {
        val colleagues = nurse.colleagues()
        assertTrue(colleagues.none { it.employeeId == "emp-102" })
        val salim = nurse.filter(colleagues, "salim").single()
        val first = nurse.openDirect(salim.employeeId).conversationId
        assertNotNull(first)
        assertEquals(first, nurse.openDirect(salim.employeeId).conversationId)
        val none = nurse.openDirect("emp-nobody")
        assertNull(none.conversationId)
        assertEquals(Strings.english[K.messagesColleagueUnavailable], none.error)
    }

    @Test
    fun threadSendsReachTheOtherSideWithReceiptsTypingDraftsAndRetry() = runBlocking<Unit> {
        val mine = ChatThread(nurse, "conv-hn-rn")
        mine.load()
        assertEquals("Mariam Al Hinai", mine.title)
        // Mariam's last message came after Aisha read: the marker sits above it, a day above all.
        val rows = mine.rows()
        assertEquals(RowKind.Unread, rows[1].kind)
        assertEquals("msg-6", rows[0].key)
        assertEquals(RowKind.Day, rows.last().kind)

        val text = "Chart updated " + System.nanoTime()
        mine.typing(true)
        val theirs = ChatThread(head, "conv-hn-rn")
        theirs.load()
        assertEquals(PresenceLine(Strings.english[K.presenceTyping], live = true), theirs.presence())
        assertNull(mine.send(text, emptyList(), "msg-6"))
        assertTrue(theirs.poll())
        val got = theirs.rows().first { it.message?.text == text }.message!!
        assertFalse(got.mine)
        assertEquals("msg-6", got.quoteId)
        theirs.markRead()
        mine.poll()
        assertEquals(Strings.english[K.chatSeen], mine.rows().first { it.message?.text == text }.message!!.status)

        mine.saveDraft("half a thought")
        assertEquals("half a thought", ChatThread(nurse, "conv-hn-rn").also { it.load() }.draft)

        // Blocked by Mariam, the send fails and stays for retry; once unblocked, the retry goes out.
        head.setBlocked("emp-102", true)
        assertNotNull(mine.send("Are you there?", emptyList(), null))
        val failed = mine.rows().first { it.message?.failed == true }.message!!
        assertEquals(Strings.english[K.chatNotSent], failed.status)
        assertEquals(Strings.english[K.chatBlockedMe], ChatThread(nurse, "conv-hn-rn").also { it.load() }.blockedLine)
        head.setBlocked("emp-102", false)
        assertNull(mine.retry(failed.id))
        assertTrue(mine.rows().none { it.message?.failed == true })
        assertTrue(theirs.poll())
    }

    @Test
    fun searchInfoAndStarredFindKeepAndLetGo() = runBlocking<Unit> {
        val (hits, more, _) = nurse.search("conv-icu", "INFUSION", null)
        assertEquals(listOf("msg-3"), hits.map { it.messageId })
        assertFalse(more)
        assertTrue(nurse.search("conv-icu", "no such words", null).first.isEmpty())

        val info = nurse.info("conv-hn-rn")
        assertEquals("emp-101", info.counterpart?.employeeId)
        assertTrue(info.canBlock && !info.isGroup)
        assertEquals(8, nurse.info("conv-icu").members.size)
        nurse.setMuted("conv-hn-rn", MutePreset("always", null))
        assertTrue(nurse.info("conv-hn-rn").muted)
        nurse.setMuted("conv-hn-rn", null)
        assertFalse(nurse.info("conv-hn-rn").muted)

        ChatThread(nurse, "conv-icu").also { it.load() }.perform(MessageAction.Star, listOf("msg-2"))
        val star = nurse.starred(null).first.single { it.messageId == "msg-2" }
        assertEquals("ICU team", star.title)
        nurse.unstar(star)
        nurse.unstar(star)
        assertTrue(nurse.starred(null).first.none { it.messageId == "msg-2" })

        // Clearing is for oneself only: the other side still has the messages.
        head.clear("conv-mg-hn")
        assertTrue(ChatThread(head, "conv-mg-hn").load().messages.isEmpty())
        assertEquals(1, Messaging(StandIn.session("manager@alnoor.test"), Strings.english).search("conv-mg-hn", "staffing", null).first.size)
    }
}
