/*
 * Builds the display copy for view-once messages and runs the two server calls that touch them:
 * consuming one, and reporting a screenshot of one. viewOnceView turns a Message into a
 * ViewOnceView. consume posts first, then marks the message consumed in the thread, then reads the
 * reply into a ViewOnceOpen. consumeFailure turns whatever consume threw into display text.
 * announceScreenshot ignores failures other than cancellation, and viewOnceAllowed gates the
 * composer.
 */
package net.zalledor.shared.messaging

import java.util.concurrent.CancellationException
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K

fun Messaging.viewOnceView(x: Message): ViewOnceView? {
    // A null result means the caller shows no once affordance; deleted once messages get none
    // either.
    if (!x.viewOnce || x.deleted) return null
    // Unsent local messages are treated as the sender's own, so they show opened or not-opened
    // status instead of a tap prompt.
    val mineOrPending = x.mine || x.isLocal
    val status = when {
        mineOrPending && x.viewOnceConsumed -> {
            val at = x.viewOnceConsumedAt?.toLocalDateTime(TimeZone.currentSystemDefault())
            if (at != null) {
                // If fill yields null, the plain opened string is used, as it is when no consumed
                // time is known.
                s.fill(
                    K.viewOnceOpenedAt,
                    // The clock label is wrapped in directional isolates so it keeps its order in RTL text.
                    "time" to ("\u2066" + Format.clockLabel("${at.hour}:" + Format.two(at.minute), s) + "\u2069"),
                ) ?: s.get(K.viewOnceOpened)
            } else s.get(K.viewOnceOpened)
        }
        mineOrPending -> s.get(K.viewOnceNotOpened)
        // Received messages that are already consumed show opened without a time; unconsumed ones
        // get a prompt chosen by kind.
        x.viewOnceConsumed -> s.get(K.viewOnceOpened)
        else -> s.get(
            when (x.viewOnceKind) {
                "image", "video" -> K.viewOnceTapView
                "voice" -> K.viewOnceTapListen
                else -> K.viewOnceTapRead
            },
        )
    }
    return ViewOnceView(viewOnceKindLabel(x.viewOnceKind), status, x.viewOnceConsumed, x.canOpenOnce)
}

/** Composer View Once toggle state. */
fun Messaging.viewOnceToggleText(on: Boolean, recording: Boolean, staged: Boolean): String = s.get(
    when {
        // Order matters: off wins over everything, and recording wins over staged.
        !on -> K.viewOnceOff
        recording -> K.viewOnceVoiceOn
        staged -> K.viewOnceTrayBadge
        else -> K.viewOnceTextOn
    },
)

/** Consume an unopened once message. Failures propagate; [consumeFailure] phrases them. */
@Throws(Failure::class, CancellationException::class)
suspend fun ChatThread.consume(messageId: String): ViewOnceOpen {
    val json = messaging.session.api.post("/conversations/$conversationId/messages/$messageId/consume-view-once") as JsonObject
    // This runs only after the post returned an object, and before any reply field is read.
    markConsumed(messageId)
    // Without a file object, url, contentType and durationMs stay null; kind defaults to text and
    // body to empty.
    val file = json["file"].obj()
    return ViewOnceOpen(
        alreadyConsumed = json.bool("already_consumed"),
        kind = json.str("kind") ?: "text",
        body = json.str("body") ?: "",
        url = file?.str("url")?.let(messaging::photoAddress),
        contentType = file?.str("content_type"),
        durationMs = file?.int("duration_ms"),
    )
}

/** Only Domain failures carry server-phrased copy; everything else gets the generic
 *  string. */
fun ChatThread.consumeFailure(e: Throwable): String =
    if (e is Failure.Domain) e.serverMessage else messaging.s.get(K.viewOnceOpenFailed)

/** Best-effort screenshot notice: failures are swallowed. A message in the reply is
 *  [apply]d to the thread. */
@Throws(CancellationException::class)
suspend fun ChatThread.announceScreenshot(messageId: String) {
    try {
        val json = messaging.session.api.post("/conversations/$conversationId/messages/$messageId/view-once-screenshot") as JsonObject
        // A reply without a message object ends the call quietly.
        val message = json["message"].obj() ?: return
        apply(Message.from(message))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the catch-all below cannot swallow coroutine cancellation.
        throw e
    } catch (_: Throwable) {
    }
}

/** One file is the limit for a once message, and groups cannot carry one at all. */
fun viewOnceAllowed(group: Boolean, files: Int): Boolean = !group && files <= 1
