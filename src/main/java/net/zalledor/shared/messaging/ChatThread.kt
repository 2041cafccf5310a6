/*
 * Holds one open conversation's messages, newest first, on top of Messaging. apply merges a
 * message the server sent back, markConsumed records an opened once message, and uploadOne sends a
 * pending file in parts, passing its progress to ring. Every change bumps the changes flow, which
 * the thread screen collects to redraw.
 */
package net.zalledor.shared.messaging

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** One conversation as the thread screen holds it. */
class ChatThread(val messaging: Messaging, val conversationId: String) {
    /** The held messages, newest first. */
    private var messages: List<Message> = emptyList()

    private val tick = MutableStateFlow(0)

    /** Emits a new value after every change to the held messages or to an upload's progress. */
    fun changes(): StateFlow<Int> = tick

    fun message(id: String): Message? = messages.firstOrNull { it.id == id }

    /** Puts [m] in place of the held copy with its id, or among the held ones by its time. */
    fun apply(m: Message) {
        messages = mergeMessages(messages, listOf(m), hasMoreOlder = false)
        changed()
    }

    /** Marks the once message [id] opened, so it cannot be opened again. */
    fun markConsumed(id: String) {
        messages = messages.map { if (it.id == id) it.copy(viewOnceConsumed = true) else it }
        changed()
    }

    /** Uploads [pf] in parts and keeps the server's file id on it. */
    internal suspend fun uploadOne(pf: PendingFile) {
        pf.fileId = messaging.uploadInParts(conversationId, pf.file, UploadOneIdCallback(Ref.DoubleRef(), pf, this))
    }

    internal fun changed() {
        tick.value++
    }
}

/**
 * Keeps [p] on the file and redraws the thread only when the shown percentage moves, so a fast
 * upload does not redraw on every buffer.
 */
internal fun ring(shown: Ref.DoubleRef, pf: PendingFile, thread: ChatThread, p: Double) {
    pf.progress = p
    if ((p * 100).toInt() == (shown.element * 100).toInt()) return
    shown.element = p
    thread.changed()
}
