package net.zalledor.feature.messaging

import kotlinx.coroutines.runBlocking
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.store.MemoryStore
import net.zalledor.stubs.device.DeviceServer
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Messaging from the start (E1–E4, E9, E15–E20): the nurse signs in on MainActivity against the server
 * stand-in, and the head nurse answers through the project's own Messaging on the same stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MessagingScreensTest {
    /** [email]'s Messaging, signed in to the device's server stand-in as the app does. */
    private fun messaging(email: String): Messaging = runBlocking {
        val session = Session(MemoryStore(), System.getProperty(DeviceServer.BASE_URL))
        session.requestOtp(email)
        session.verifyOtp(email, DeviceServer.code(email))
        Messaging(session, Strings.english)
    }

    @Test
    fun theNurseSortsHerChatsAndStartsOneWithAColleague() {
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
        assertTrue("ICU team" in inbox && "Mariam Al Hinai" in inbox && "Fatma Al Rawahi" in inbox)
        assertTrue(screens.joinToString("\n"), "1 selected" in screens[5])
        assertFalse("Fatma Al Rawahi" in screens[6])
        assertTrue("Fatma Al Rawahi" in screens[7])
        assertTrue("No colleague matches" in screens[9])
        assertTrue("Salim Al Kindi" in screens.last() && "[Message]" in screens.last())
    }

    @Test
    fun aMessageReachesTheHeadNurseAndHerAnswerComesBack() {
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
            thread.markRead()
            assertNull(thread.send("Thanks, noted", emptyList(), null))
        }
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
            tap Info
            link /messages/starred
        """)
        assertTrue("infusion pump" in screens[9])
        assertTrue(screens.joinToString("\n"), "Salim Al Kindi" in screens[11])
        assertTrue("Bed 4 needs a second check on the infusion pump." in screens.last())
    }

    @Test
    fun aChatTeachesItsControlsOnceAndItsMenuAttachmentAndLookWork() {
        val screens = device(signInSteps("nurse@alnoor.test") + """
            link /messages/conv-icu
            tap Skip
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
        assertTrue("Share a photo, video or file with the chat." in screens[4])
        assertFalse("Share a photo, video or file with the chat." in screens[5])
        assertTrue(screens[6].texts.any { it.startsWith("(opens) android.intent.action.VIEW") && "/files/file-checklist/content" in it })
        assertTrue("Reply" in screens[7] && "Replying to" in screens[8])
        assertTrue("On it" in screens[10] && "Replying to" !in screens[10])
        assertTrue("Chat appearance changed" in screens[12])
        assertFalse("Share a photo, video or file with the chat." in screens.last())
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
            tap Play
            press Voice message 0.6
        """)
        assertFalse("Recording…" in screens[6])
        assertTrue("Too short to send. Record for at least a second." in screens[9])
        assertTrue("Recording…" in screens[11])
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
            tap Play
            double Play video 0.9
            press Play video 0.5
            wait 2
            tap Playback speed 1×
        """)
        // The position against the length: a double tap on the right jumps ten seconds, a tap pauses.
        fun at(screen: Int) = screens[screen].texts.firstNotNullOf { Regex("(\\d:\\d\\d) / 0:29").find(it) }.groupValues[1]
        assertTrue(at(10) <= "0:01" && at(11) >= "0:10")
        assertTrue(at(12) == at(13) && "Playback speed 1.5×" in screens.last())
    }
}
