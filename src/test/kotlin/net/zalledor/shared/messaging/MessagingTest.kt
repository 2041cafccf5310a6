/*
 * Drives the messaging layer end to end against the StandIn server, signed in as a nurse, her head
 * nurse and a manager, and checks what each side sees after the other acts. Messaging does the
 * inbox-level work: conversation lists, bulk chat actions, direct chats, search, stars, reports,
 * forwarding and file links. ChatThread wraps one conversation and must be loaded before its rows,
 * sends and polls are read. The tests share the seeded chats and the nurse's direct chat with the
 * manager, so several of them undo what they change (unarchive, unmute, unblock) to leave that
 * shared data as they found it.
 */
package net.zalledor.shared.messaging

import java.net.URL
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.runBlocking
import net.zalledor.shared.api.Failure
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
 * Messaging jobs through Messaging and ChatThread, signed in to the server stand-in as the
 * nurse (Aisha) and the head nurse (Mariam), who share the seeded chat conv-hn-rn.
 */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /**
     * Kept in the companion because JUnit makes a new instance for each test method, and lazy so a
     * session is only made when a test first needs it; the lazy chat opens or finds the nurse's
     * direct chat with emp-900, which the file, view-once, reaction and forwarding tests then read
     * from the manager's side.
     */
    companion object {
        // One sign-in each for the whole class: the stand-in paces codes per email.
        val nurse by lazy { Messaging(StandIn.session("nurse@alnoor.test"), Strings.english) }
        val head by lazy { Messaging(StandIn.session("head.nurse@alnoor.test"), Strings.english) }
        val said by lazy { Messaging(StandIn.session("manager@alnoor.test"), Strings.english) }

        // The nurse's direct chat with the manager (Said), for the message actions.
        val chat by lazy { runBlocking { nurse.openDirect("emp-900").conversationId!! } }
    }

    @Test
    fun inboxCountsUnreadAndBulkActionsChangeOnlyWhatTheyCan() = runBlocking<Unit> {
        // archived = false lists the main inbox; the archived list is read separately below with
        // archived = true.
        val chats = nurse.conversations(archived = false)
        val icu = chats.first { it.id == "conv-icu" }
        val fatma = chats.first { it.id == "conv-rn-rn" }
        // Groups come first; a direct chat is named after the other person.
        assertEquals("conv-icu", chats.first().id)
        assertEquals("Fatma Al Rawahi", nurse.row(fatma).title)
        // The seeded chat with the other nurse starts with one unread message, which the MarkRead
        // below brings to zero.
        assertEquals(1, fatma.unreadCount)

        // A group cannot be archived: nothing changes and no undo is offered.
        val refused = nurse.apply(ChatAction.Archive, listOf(icu), null)
        assertTrue(refused.changed.isEmpty())
        assertNull(refused.undo)

        val archived = nurse.apply(ChatAction.Archive, listOf(fatma), null)
        // changed holds only the ids the server actually changed, and undo names the reverse
        // action to offer for them.
        assertEquals(setOf("conv-rn-rn"), archived.changed)
        assertEquals(ChatAction.Unarchive, archived.undo)
        assertTrue(nurse.conversations(archived = true).any { it.id == "conv-rn-rn" })
        // An archived chat's unread message still counts, but under archivedUnreadConversations
        // rather than in the main inbox.
        assertEquals(1, nurse.unread().archivedUnreadConversations)
        // Unarchived straight away so the later steps and tests find the chat in the main inbox
        // again.
        nurse.apply(ChatAction.Unarchive, listOf(fatma), null)

        nurse.apply(ChatAction.MarkRead, listOf(fatma), null)
        // 86400 seconds is one day, so the chat ends up muted but not mutedForever; the always
        // preset in the search test passes null seconds instead.
        nurse.apply(ChatAction.Mute, listOf(fatma), MutePreset("1d", 86400))
        val after = nurse.conversations(archived = false).first { it.id == "conv-rn-rn" }
        assertEquals(0, after.unreadCount)
        assertTrue(after.muted && !after.mutedForever)
        // For a read, muted, unpinned and unarchived chat the bulk bar offers exactly these four
        // actions, and in this order.
        assertEquals(listOf(ChatAction.Pin, ChatAction.Unmute, ChatAction.MarkUnread, ChatAction.Archive), offeredActions(listOf(after)))
        nurse.apply(ChatAction.Unmute, listOf(after), null)
    }

    @Test
    fun directChatOpensOnceAndRefusesAnUnknownColleague() = runBlocking<Unit> {
        val colleagues = nurse.colleagues()
        // The list leaves out emp-102, the id the head and the manager block later in this class
        // to stop the nurse's sends.
        assertTrue(colleagues.none { it.employeeId == "emp-102" })
        val salim = nurse.filter(colleagues, "salim").single()
        val first = nurse.openDirect(salim.employeeId).conversationId
        assertNotNull(first)
        // Opening the same colleague a second time returns the same conversation id and makes no
        // new chat.
        assertEquals(first, nurse.openDirect(salim.employeeId).conversationId)
        val none = nurse.openDirect("emp-nobody")
        assertNull(none.conversationId)
        // An unknown id gives no conversation and the localized unavailable text in error, rather
        // than an exception.
        assertEquals(Strings.english[K.messagesColleagueUnavailable], none.error)
    }

    @Test
    fun threadSendsReachTheOtherSideWithReceiptsTypingDraftsAndRetry() = runBlocking<Unit> {
        // Each ChatThread has to be loaded before its title, rows or sends are used.
        val mine = ChatThread(nurse, "conv-hn-rn")
        mine.load()
        assertEquals("Mariam Al Hinai", mine.title)
        // Mariam's last message came after Aisha read: the marker sits above it, a day above all.
        val rows = mine.rows()
        // Rows run newest first: index 0 is the newest message, index 1 the unread marker, and the
        // last row the oldest day header.
        assertEquals(RowKind.Unread, rows[1].kind)
        assertEquals("msg-6", rows[0].key)
        assertEquals(RowKind.Day, rows.last().kind)

        // nanoTime makes the text unique, so the lookups by text below find this send and not an
        // earlier one on the same server.
        val text = "Chart updated " + System.nanoTime()
        mine.typing(true)
        val theirs = ChatThread(head, "conv-hn-rn")
        theirs.load()
        // The nurse's typing flag reaches the head's freshly loaded thread as a live typing line.
        assertEquals(PresenceLine(Strings.english[K.presenceTyping], live = true), theirs.presence())
        // send returns null on success and an error otherwise; the third argument quotes msg-6,
        // which the receiver reads back as quoteId.
        assertNull(mine.send(text, emptyList(), "msg-6"))
        // poll returns true when new rows arrived.
        assertTrue(theirs.poll())
        val got = theirs.rows().first { it.message?.text == text }.message!!
        assertFalse(got.mine)
        assertEquals("msg-6", got.quoteId)
        // The head marking the chat read is what turns the nurse's status to Seen after her next
        // poll.
        theirs.markRead()
        mine.poll()
        assertEquals(Strings.english[K.chatSeen], mine.rows().first { it.message?.text == text }.message!!.status)

        mine.saveDraft("half a thought")
        // A new ChatThread for the same chat loads the saved draft, so saveDraft outlives the
        // thread object.
        assertEquals("half a thought", ChatThread(nurse, "conv-hn-rn").also { it.load() }.draft)

        // Blocked by Mariam, the send fails and stays for retry; once unblocked, the retry goes out.
        head.setBlocked("emp-102", true)
        // The non-null result is the error; the failed row keeps its own id, which retry takes
        // below.
        assertNotNull(mine.send("Are you there?", emptyList(), null))
        val failed = mine.rows().first { it.message?.failed == true }.message!!
        assertEquals(Strings.english[K.chatNotSent], failed.status)
        assertEquals(Strings.english[K.chatBlockedMe], ChatThread(nurse, "conv-hn-rn").also { it.load() }.blockedLine)
        head.setBlocked("emp-102", false)
        // retry resends the failed row by id; null again means it went out, and no failed row
        // remains.
        assertNull(mine.retry(failed.id))
        assertTrue(mine.rows().none { it.message?.failed == true })
        assertTrue(theirs.poll())
    }

    @Test
    fun searchInfoAndStarredFindKeepAndLetGo() = runBlocking<Unit> {
        // search gives a triple of hits, a more-pages flag and a third value ignored here; the
        // upper-case query still finds msg-3, whose text is lower case.
        val (hits, more, _) = nurse.search("conv-icu", "INFUSION", null)
        assertEquals(listOf("msg-3"), hits.map { it.messageId })
        assertFalse(more)
        assertTrue(nurse.search("conv-icu", "no such words", null).first.isEmpty())

        val info = nurse.info("conv-hn-rn")
        // In the nurse's chat with the head, the counterpart is emp-101 and the direct chat can be
        // blocked.
        assertEquals("emp-101", info.counterpart?.employeeId)
        assertTrue(info.canBlock && !info.isGroup)
        assertEquals(8, nurse.info("conv-icu").members.size)
        // The always preset carries no seconds; passing null to setMuted unmutes.
        nurse.setMuted("conv-hn-rn", MutePreset("always", null))
        assertTrue(nurse.info("conv-hn-rn").muted)
        nurse.setMuted("conv-hn-rn", null)
        assertFalse(nurse.info("conv-hn-rn").muted)

        // Starring goes through a loaded thread's perform, with the message ids to act on.
        ChatThread(nurse, "conv-icu").also { it.load() }.perform(MessageAction.Star, listOf("msg-2"))
        val star = nurse.starred(null).first.single { it.messageId == "msg-2" }
        // A starred item is titled after its chat, here the group's name.
        assertEquals("ICU team", star.title)
        nurse.unstar(star)
        // The second unstar must not throw, since nothing here catches it, so removing a missing
        // star is accepted.
        nurse.unstar(star)
        assertTrue(nurse.starred(null).first.none { it.messageId == "msg-2" })

        // Clearing is for oneself only: the other side still has the messages.
        head.clear("conv-mg-hn")
        // load returns the loaded data, whose message list is empty for the head after clearing.
        assertTrue(ChatThread(head, "conv-mg-hn").load().messages.isEmpty())
        assertEquals(1, said.search("conv-mg-hn", "staffing", null).first.size)
    }

    @Test
    fun filesGoUpInPartsAndOnlyTheChatsMembersFetchThem() = runBlocking<Unit> {
        // Two and a half parts of the stand-in's 1 MB.
        val bytes = ByteArray(2_621_440) { (it % 251).toByte() }
        // An empty text with one file still sends, and null means success.
        assertNull(ChatThread(nurse, chat).send("", listOf(OutgoingFile(bytes, "scan.pdf")), null))
        val got = ChatThread(said, chat).also { it.load() }.rows().first { it.message?.attachments?.isNotEmpty() == true }
        val file = got.message!!.attachments.single()
        assertEquals("file", file.kind)
        // fileLink gives a URL the manager fetches directly, and every byte must come back as
        // sent.
        assertTrue(URL(said.fileLink(file.fileId).url).readBytes().contentEquals(bytes))
        // A chat she is not in takes no upload from her.
        assertTrue(runCatching { nurse.uploadInParts("conv-mg-hn", OutgoingFile(bytes, "scan.pdf")) {} }.exceptionOrNull() is Failure)
    }

    @Test
    fun aViewOnceMessageOpensOnceAndAScreenshotIsTold() = runBlocking<Unit> {
        val mine = ChatThread(nurse, chat).also { it.load() }
        // viewOnce = true marks the message to be opened only once; send still returns null on
        // success.
        assertNull(mine.send("Door code 4512", emptyList(), null, viewOnce = true))
        val theirs = ChatThread(said, chat).also { it.load() }
        // Only the receiver's row has canOpen; the row key is the message id that message() and
        // consume take.
        val id = theirs.rows().first { it.message?.viewOnce?.canOpen == true }.key
        // Selected in the bulk bar, her view-once offers no Copy, as its long-press sheet doesn't.
        val sent = ChatThread(nurse, chat).also { it.load() }.message(id)!!
        assertFalse(MessageAction.Copy in selectionActions(listOf(sent), canSave = true))
        assertEquals("Door code 4512", theirs.consume(id).body)
        // A second consume does not throw: it reports alreadyConsumed with an empty body.
        val again = theirs.consume(id)
        assertTrue(again.alreadyConsumed && again.body.isEmpty())
        // The sender cannot open her own.
        assertTrue(runCatching { mine.consume(id) }.isFailure)
        // The screenshot notice arrives as a text row in the chat, which the nurse sees after
        // polling.
        theirs.announceScreenshot(id)
        mine.poll()
        assertTrue(mine.rows().any { it.message?.text == "Said Al Busaidi took a screenshot of a view-once message" })
    }

    @Test
    fun reactionsReceiptsTranslationAndReportsTellWhatTheyShould() = runBlocking<Unit> {
        val mine = ChatThread(nurse, chat).also { it.load() }
        assertNull(mine.send("Pump fixed", emptyList(), null))
        val id = mine.rows().first { it.message?.text == "Pump fixed" }.key
        val theirs = ChatThread(said, chat).also { it.load() }
        // The manager's reaction and read receipt feed the two lookups that follow.
        theirs.react(id, "👍")
        theirs.markRead()
        assertEquals(listOf("Said Al Busaidi" to "👍"), nurse.reactors(chat, id).map { it.name to it.emoji })
        assertEquals(listOf("Said Al Busaidi"), nurse.seenBy(chat, id).seen.map { it.name })
        // Only the sender may ask who has seen a message.
        assertTrue(seenByRefused(runCatching { said.seenBy(chat, id) }.exceptionOrNull()!!))

        // The translation is asked by chat and message id, and rtl is true for the text that comes
        // back.
        val translated = nurse.translate("conv-hn-rn", "msg-6")
        assertEquals("[AR] Thank you. Please update the chart afterwards.", translated.text)
        assertTrue(translated.rtl)

        // report returns an ok flag with a message; the other reason needs a note, and a blank
        // note counts as none.
        assertEquals(false to Strings.english[K.reportNoteRequired], nurse.report("msg-6", null, "other", " "))
        assertEquals(true to Strings.english[K.reportSent], nurse.report("msg-6", null, "spam", ""))
        // The same spam report again is accepted, but told a report is already open.
        assertEquals(true to Strings.english[K.reportAlreadyOpen], nurse.report("msg-6", null, "spam", ""))
    }

    @Test
    fun forwardingRemindersPinsEditsAndAppearanceStick() = runBlocking<Unit> {
        // One chat and one employee make two sends, counted in sent.
        val out = nurse.forward(listOf("msg-3"), listOf(chat), listOf("emp-104"), "fw-1")
        assertEquals(2, out.sent)
        assertTrue(ChatThread(said, chat).also { it.load() }.rows().any { it.message?.text == "Bed 4 needs a second check on the infusion pump." })
        said.setBlocked("emp-102", true)
        // With the only target blocking her, nothing is sent and the nothing-forwarded toast comes
        // back; the manager unblocks at once for the steps that follow.
        assertEquals(Strings.english[K.chatForwardNone], nurse.forward(listOf("msg-3"), listOf(chat), emptyList(), "fw-2").toast)
        said.setBlocked("emp-102", false)

        val mine = ChatThread(nurse, chat).also { it.load() }
        assertNull(mine.send("See you at 7", emptyList(), null))
        val id = mine.rows().first { it.message?.text == "See you at 7" }.key
        // edit returns null on success, like send.
        assertNull(mine.edit(id, "See you at 8"))
        // remind returns its toast text; two hours ahead keeps the reminder in the future.
        assertEquals(Strings.english[K.chatReminderSet], mine.remind(id, Clock.System.now() + 2.hours))
        mine.pin(id)
        // The pin and the reminder are read from a fresh load, so both persist beyond the thread
        // object.
        val reloaded = ChatThread(nurse, chat).also { it.load() }
        assertEquals(id, reloaded.pins.first().messageId)
        assertNotNull(reloaded.message(id)!!.reminder)
        // Deleting with the Everyone scope marks the message deleted on the other member's side
        // too.
        mine.delete(listOf(id), DeleteScope.Everyone)
        assertTrue(ChatThread(said, chat).also { it.load() }.message(id)!!.deleted)

        // setAppearance returns the toast, and the design reaches the other member on their next
        // load.
        assertEquals(Strings.english[K.chatDesignChangedToast], nurse.setAppearance(chat, ChatDesign.Sage))
        assertEquals(ChatDesign.Sage, ChatThread(said, chat).also { it.load() }.design)
    }
}
