/*
 * Drives the messaging screens end to end: each test hands device a script of steps (tap, hold,
 * press, type "label :: text", link, pick, wait, back) and gets back one Screen per step, then
 * checks texts on chosen screens. Where a second member must act, the head nurse's side runs
 * through Messaging and ChatThread on the server the device signs in to, either before the device
 * run or between two runs. Message texts carry System.nanoTime() so a check can only match what
 * this run sent, whatever earlier runs left in the same conversations.
 */
package net.zalledor.feature.messaging

import android.content.ClipboardManager
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import net.zalledor.testing.deviceSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Messaging from the start: the nurse signs in on MainActivity against the server
 * stand-in, and the head nurse answers through the project's own Messaging on the same stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MessagingScreensTest {
    /** [email]'s Messaging, signed in to the device's server stand-in as the app does. */
    private fun messaging(email: String): Messaging = Messaging(deviceSession(email), Strings.english)

    @Test
    fun theNurseSortsHerChatsAndStartsOneWithAColleague() {
        // Indices follow the script: with the sign-in steps before it, the first step below yields
        // screens[4] and each later step the next index, and every test in this file counts its
        // screens this way.
        val screens = device(signInSteps("nurse@alnoor.test") + """
            tap Messages
            hold Fatma Al Rawahi
            tap Archive
            tap Archived
            tap New message
            type Search by name :: zzz
            type Search by name :: Salim
            tap Salim Al Kindi
        """)
        val inbox = screens[4]
        // Archiving at screens[6] takes the held chat out of Chats, and the Archived pane at
        // screens[7] lists it. A search for "zzz" matches nobody, so screens[9] shows the empty
        // result before the next search narrows the list.
        assertTrue("ICU team" in inbox && "Mariam Al Hinai" in inbox && "Fatma Al Rawahi" in inbox)
        assertTrue(screens.joinToString("\n"), "1 selected" in screens[5])
        assertFalse("Fatma Al Rawahi" in screens[6])
        assertTrue("Fatma Al Rawahi" in screens[7])
        assertTrue("No colleague matches" in screens[9])
        // Field texts render as the label in brackets followed by any value, so "[Message]" is the
        // empty composer of the new chat.
        assertTrue("Salim Al Kindi" in screens.last() && "[Message]" in screens.last())
    }

    /** A chat held in Chats is no longer chosen once the Archived pane shows. */
    @Test
    fun aSelectionStaysWithItsPane() {
        val screens = device(signInSteps("nurse@alnoor.test") + """
            tap Messages
            hold Mariam Al Hinai
            tap Archived
        """)
        assertTrue(screens.joinToString("\n"), "1 selected" in screens[5])
        assertFalse(screens.last().toString(), "1 selected" in screens.last())
    }

    /** The head nurse's Requests pane (her ward's queue) keeps the inbox's chips with their counts, and each opens its pane. */
    @Test
    fun theHeadNursesRequestsPaneKeepsTheInboxsChips() {
        val screens = device(signInSteps("head.nurse@alnoor.test") + """
            tap Messages
            tap Requests
            tap Archived
            tap Requests
            tap Chats
        """)
        val requests = screens[5]
        // counted accepts only a text made of the chip's label, a space and digits, such as "Chats
        // 3", so a chip that loses its count fails.
        val counted = { chip: String -> requests.texts.any { Regex("$chip \\d+").matches(it) } }
        assertTrue(requests.toString(), counted("Chats") && counted("Archived") && "Requests (selected)" in requests && "In progress (selected)" in requests)
        // Archived, once picked, shows its count with "(selected)", and the In progress filter
        // belongs to Requests alone. It leaves with that pane, and it is still absent when Chats
        // is reached after a second visit to Requests.
        assertTrue(screens[6].toString(), screens[6].texts.any { Regex("Archived \\d+ \\(selected\\)").matches(it) } && "In progress" !in screens[6])
        assertTrue(screens[8].toString(), "ICU team" in screens[8] && "In progress" !in screens[8])
    }

    @Test
    fun aMessageReachesTheHeadNurseAndHerAnswerComesBack() {
        // The suffix makes the text unique, so the head's lookup cannot match a message that an
        // earlier run left in conv-hn-rn.
        val text = "Handover at seven " + System.nanoTime()
        val sent = device(signInSteps("nurse@alnoor.test") + """
            tap Messages
            tap Mariam Al Hinai
            type Message :: $text
            tap Send
        """).last()
        assertTrue(text in sent)
        val head = messaging("head.nurse@alnoor.test")
        runBlocking {
            val thread = ChatThread(head, "conv-hn-rn")
            thread.load()
            assertTrue(thread.rows().any { it.message?.text == text })
            // markRead comes before the reply because the nurse's screen must later show "Seen".
            // The test takes a null result from send as the reply having gone.
            thread.markRead()
            assertNull(thread.send("Thanks, noted", emptyList(), null))
        }
        // The second device run opens the chat by link alone, with no sign-in steps, and must show
        // both the reply and the read mark.
        val back = device("link /messages/conv-hn-rn").last()
        assertTrue("Thanks, noted" in back && "Seen" in back)
    }

    @Test
    fun theNurseStarsSearchesAndLooksIntoAChat() {
        val screens = device(signInSteps("nurse@alnoor.test") + """
            link /messages/conv-icu
            hold Bed 4 needs a second check on the infusion pump.
            tap Star
            tap Search
            type Search messages :: pump
            tap Search
            back
            tap Chat info
            link /messages/starred
        """)
        // The search for "pump" finds the message at screens[9]. Chat info at screens[11] lists
        // the members, and the starred list at the end holds the message starred at screens[6].
        assertTrue("infusion pump" in screens[9])
        assertTrue(screens.joinToString("\n"), "Salim Al Kindi" in screens[11])
        assertTrue("Bed 4 needs a second check on the infusion pump." in screens.last())
    }

    @Test
    fun aChatTeachesItsControlsOnceAndItsMenuAttachmentAndLookWork() {
        val screens = device(signInSteps("nurse@alnoor.test") + """
            link /messages/conv-icu
            tap Skip
            tap Next
            tap Next
            tap Next
            tap Got it
            tap Handover checklist.pdf
            hold Thanks, I will go through it before the night shift.
            tap Reply
            type Message :: On it
            tap Send
            tap Chat appearance
            tap Sage
            back
            link /messages/conv-icu
        """)
        // The tours: the newest message's, then the composer's and the top bar's icons', then the menu's.
        assertTrue("Swipe a message sideways to reply to it." in screens[4])
        assertTrue("Share a photo, video or file with the chat." in screens[5])
        assertTrue("Find any message in this chat." in screens[7])
        assertTrue("See members, shared media and notification settings for this chat." in screens[8])
        // Got it removes the tour's button. The final link back into the chat shows neither tour
        // text, which is what makes the tours appear once.
        assertFalse("Got it" in screens[9])
        // Tapping the PDF leaves the app through a VIEW intent whose text contains the file's
        // content route.
        assertTrue(screens[10].texts.any { it.startsWith("(opens) android.intent.action.VIEW") && "/files/file-checklist/content" in it })
        assertTrue("Reply" in screens[11] && "Pick a reaction above, or an action below." in screens[11])
        assertTrue("Replying to" in screens[12])
        // Sending the reply clears the "Replying to" bar along with the typed text.
        assertTrue("On it" in screens[14] && "Replying to" !in screens[14])
        assertTrue("Chat appearance changed" in screens[16])
        assertFalse("Swipe a message sideways to reply to it." in screens.last() || "Share a photo, video or file with the chat." in screens.last())
    }

    @Test
    fun theNurseRecordsSendsAndPlaysAVoiceNoteFromWhereSheTaps() {
        val screens = device(signInSteps("nurse@alnoor.test") + """
            tap Messages
            tap Mariam Al Hinai
            press Record a voice message
            allow
            press Record a voice message
            tap Send
            press Record a voice message
            wait 6
            tap Send
            tap Play #1
            press Voice message 0.6
        """)
        // The first press comes before the permission is allowed and starts no recording. After
        // allowing, a press followed straight by Send gives a note under a second, which is
        // refused.
        assertFalse("Recording…" in screens[6])
        assertTrue("Too short to send. Record for at least a second." in screens[9])
        assertTrue("Recording…" in screens[11])
        // The note shows its length, some 6 s.
        assertTrue(screens[12].texts.any { Regex("^0:0[5-9] ").containsMatchIn(it) })
        assertTrue("Playback speed 1×" in screens[12])
        // The note plays from its start, then from where the wave was pressed, some 4 s in.
        fun at(screen: Int) = screens[screen].texts.firstNotNullOf { Regex("^0:0(\\d)").find(it) }.groupValues[1].toInt()
        assertTrue(at(13) <= 1 && at(14) >= 3)
    }

    @Test
    fun aVideoSentInTheChatPlaysSeeksPausesAndChangesSpeed() {
        val screens = device(signInSteps("nurse@alnoor.test") + """
            tap Messages
            tap Mariam Al Hinai
            tap Attach
            tap Document
            pick stubs/device/clip.mp4
            tap Send
            tap Play #1
            double Play video 0.9
            press Play video 0.5
            wait 2
            tap Playback speed 1×
        """)
        // The position against the length: a double tap on the right jumps ten seconds, a tap pauses.
        fun at(screen: Int) = screens[screen].texts.firstNotNullOf { Regex("(\\d:\\d\\d) / 0:29").find(it) }.groupValues[1]
        assertTrue("Tap the middle of the video to pause or play and to show the controls." in screens[10])
        assertTrue(at(10) <= "0:01" && at(11) >= "0:10")
        // Paused by the middle press at screens[12], the position is unchanged after the
        // two-second wait at screens[13]. One tap on the speed button moves it from 1× to 1.5×.
        assertTrue(at(12) == at(13) && "Playback speed 1.5×" in screens.last())
    }

    @Test
    fun theNurseEditsCopiesPinsAndUndoesADeleteFromTheMessageMenu() {
        val text = "Round at nine " + System.nanoTime()
        val edited = "$text, at ten"
        val screens = device(signInSteps("nurse@alnoor.test") + """
            link /messages/conv-hn-rn
            type Message :: $text
            tap Send
            type Message :: Bring the chart
            hold $text
            tap Edit
            type $text :: $edited
            tap Save changes
            hold $edited
            tap Copy
            hold $edited
            tap Pin
            tap Pinned by
            hold Pinned by
            back
            tap Unpin
            tap Unpin
            hold $edited
            tap Delete
            tap Delete for everyone
            tap Undo
        """)
        // screens[9] shows the composer holding the message under edit. At screens[11] the draft
        // typed before the edit is back in the composer once the edit is saved.
        assertTrue("Editing message" in screens[9] && screens[9].texts.any { it.endsWith("] $text") })
        assertTrue(edited in screens[11] && "edited" in screens[11] && screens[11].texts.any { it.endsWith("] Bring the chart") })
        assertTrue("Copied" in screens[13])
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)?.primaryClip
        // Copy must put the edited text, not the first one, on the system clipboard.
        assertEquals(edited, clip?.getItemAt(0)?.text?.toString())
        assertTrue("Message pinned" in screens[15] && "Pinned by Aisha Al Balushi" in screens[15])
        assertTrue("Pinned messages" in screens[17])
        // The first Unpin only asks; the second confirms it, after which no "Pinned by" line
        // remains.
        assertTrue("Unpin this message?" in screens[19] && "Pinned by" !in screens[20])
        assertTrue("Message deleted" in screens[23] && "This message was deleted" in screens[23])
        // Undo after Delete for everyone restores the message with its edited text.
        assertTrue(edited in screens.last() && "This message was deleted" !in screens.last())
        // The other member reads the edit.
        val head = runBlocking { ChatThread(messaging("head.nurse@alnoor.test"), "conv-hn-rn").apply { load() } }
        assertTrue(head.rows().any { it.message?.text == edited })
    }

    @Test
    fun aSelectionOfTwoIsForwardedToTwoChats() {
        val one = "Forward one " + System.nanoTime()
        val two = "Forward two " + System.nanoTime()
        // The head nurse's lines fill more than the screen: scrolled up to its first message, the chat leaves the newest below.
        val head = messaging("head.nurse@alnoor.test")
        // These fifteen lines are sent and stored before the device run begins, so the chat opens
        // already longer than the screen.
        runBlocking { ChatThread(head, "conv-hn-rn").apply { load(); repeat(15) { send("Line $it", emptyList(), null) } } }
        val screens = device(signInSteps("nurse@alnoor.test") + """
            link /messages/conv-hn-rn
            type Message :: $one
            tap Send
            type Message :: $two
            tap Send
            hold Aisha, can you cover the admission at 3 pm?
            back
            hold $one
            tap Select
            tap $two
            tap Forward
            tap ICU team
            tap Fatma Al Rawahi
            tap Send to 2 chats
            link /messages/conv-rn-rn
        """)
        // Holding one message and choosing Select starts selection mode, and tapping the second
        // adds it, giving "2 selected" with Star and Delete for both.
        assertTrue("2 selected" in screens[13] && "Star" in screens[13] && "Delete" in screens[13])
        assertTrue(screens[17].toString(), "Forwarded to 2 chats" in screens[17])
        assertTrue(one in screens.last() && two in screens.last())
        val icu = runBlocking { ChatThread(head, "conv-icu").apply { load() } }
        // Loading the ICU thread on the head's side shows the forward reached the server as well
        // as the nurse's screen. The link to conv-rn-rn checks the other target on the device.
        assertTrue(icu.rows().any { it.message?.text == one } && icu.rows().any { it.message?.text == two })
    }

    @Test
    fun aCaptionGoesWithItsPhotoAndATooLargeFileIsRefusedBeforeItsUpload() {
        val photo = File.createTempFile("ward", ".png").apply { writeBytes(ByteArray(600) { it.toByte() }) }
        // setLength makes the file 26 shl 20 = 27,262,976 bytes without writing them. In units of
        // 1,048,576 bytes that is 26 MB, one over the limit the message names.
        val big = File.createTempFile("scan", ".pdf").apply { RandomAccessFile(this, "rw").use { it.setLength(26L shl 20) } }
        val caption = "Bed 2 dressing " + System.nanoTime()
        val screens = device(signInSteps("nurse@alnoor.test") + """
            link /messages/conv-hn-rn
            tap Attach
            tap Document
            pick ${big.path}
            tap Attach
            tap Document
            pick ${photo.path}
            tap ${photo.name}, 1 of 1
            type Add a caption :: $caption
            tap Send
        """)
        // The refusal shows at the pick itself, screens[7], and the big file gets no "1 of 1" tray
        // entry.
        assertTrue("${big.name} is 26 MB; the limit is 25 MB." in screens[7] && "${big.name}, 1 of 1" !in screens[7])
        // Tapping the "1 of 1" entry opens the photo to take a caption. After Send the caption
        // shows in the chat and the tray entry is gone.
        assertTrue(caption in screens.last() && "${photo.name}, 1 of 1" !in screens.last())
    }

    @Test
    fun aPhotoSavedFromTheMenuLandsInTheFilePicked() {
        // (it * 7).toByte() wraps past 127, so the 600 bytes form a varied pattern, and a copy
        // that lost or changed any byte would fail contentEquals.
        val bytes = ByteArray(600) { (it * 7).toByte() }
        val photo = File.createTempFile("wound", ".png").apply { writeBytes(bytes) }
        val saved = File.createTempFile("saved", ".png")
        val caption = "Wound check " + System.nanoTime()
        val screens = device(signInSteps("nurse@alnoor.test") + """
            link /messages/conv-hn-rn
            tap Attach
            tap Document
            pick ${photo.path}
            type Message :: $caption
            tap Send
            hold $caption
            tap Save to phone
            pick ${saved.path}
        """)
        assertTrue("Photo saved" in screens.last())
        // The file picked as the destination must end up with exactly the bytes that were sent.
        assertTrue(bytes.contentEquals(saved.readBytes()))
    }

    @Test
    fun aReplyToAViewOnceMessageKeepsItsSecret() {
        val secret = "Door code 4471 " + System.nanoTime()
        runBlocking {
            val head = ChatThread(messaging("head.nurse@alnoor.test"), "conv-hn-rn").apply { load() }
            // viewOnce = true is the only difference from the other sends here, and the call must
            // again return null.
            assertNull(head.send(secret, emptyList(), null, viewOnce = true))
        }
        val screens = device(signInSteps("nurse@alnoor.test") + """
            link /messages/conv-hn-rn
            tap Tap to read
            type Message :: Noted
            tap Send
            tap Close
        """)
        // Tap to read shows the text at screens[5]. Afterwards no text on the last screen may
        // contain it, the reply's quote included.
        assertTrue(secret in screens[5])
        // The reply quotes the once message by its kind.
        assertTrue("Mariam Al Hinai View-once message" in screens.last() && "Noted" in screens.last())
        assertFalse(screens.last().texts.any { secret in it })
    }

    @Test
    fun theNurseReportsTheOtherPersonFromTheChatInfo() {
        val screens = device(signInSteps("nurse@alnoor.test") + """
            link /messages/conv-hn-rn/info
            tap Report this person
            press Spam -0.5
            tap Send report
        """)
        assertTrue("Send report" in screens[5])
        // Either answer passes. The second is what the screen shows when this person has already
        // been reported, as a previous run may have done.
        assertTrue("Report sent. Thank you." in screens.last() || "You've already reported this. It's being reviewed." in screens.last())
    }
}
