/*
 * Draws the chat-info sheet body from state the caller owns. seenByResult is null while no result
 * has arrived, a failed Result, or a SeenBy holding seen and notSeen reader lists. The sheet never
 * loads anything itself: it only reads seenByResult, and its retry action only increments
 * retryCount. SeenBySheet loads the receipts of one message into that state, again on each retry.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import kotlin.time.Instant
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.SeenBy
import net.zalledor.shared.messaging.SeenReader
import net.zalledor.shared.messaging.seenBy
import net.zalledor.shared.messaging.seenByRefused

/**
 * Body of the "Chat info" sheet: when the last message went out, then who has and has not
 * read it. A failure offers a retry that bumps [retryCount].
 */
@Composable
internal fun SeenBySheetContent(
    messaging: Messaging,
    instant: Instant?,
    seenByResult: MutableState<Result<SeenBy>?>,
    retryCount: MutableState<Int>,
) {
    // Scroll is applied before padding, so the padding sits inside the scrolled content and moves
    // with it.
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S8),
    ) {
            Text(messaging.line(K.chatInfoTitle), color = Ink.primary, style = TypeScale.heading)

            Row(Modifier.padding(vertical = T.S3)) {
                Text(messaging.line(K.chatInfoSent), color = Ink.quiet, style = TypeScale.caption)
                Spacer(Modifier.width(T.S3))
                // With a null instant the "sent" caption still shows, just with no time beside it.
                if (instant != null) LtrText(Format.stamp(instant, messaging.s), TypeScale.label, Ink.primary)
            }

            // A null value means no result yet, so a skeleton is shown instead of the lists.
            when (val result = seenByResult.value) {
                null -> LoadingSkeleton(3, 52)
                else -> if (result.isFailure) {
                    // isFailure guarantees that exceptionOrNull returns the exception here.
                    val error = result.exceptionOrNull()!!
                    // A refusal gets a lock empty state with no retry. Every other error goes to
                    // Failed with its text, its reference and a retry.
                    if (seenByRefused(error)) {
                        EmptyState(messaging.line(K.chatInfoForbidden), icon = NIcons.lock)
                    } else {
                        // The remembered lambda keeps one retry instance across recompositions.
                        // Each tap adds one to retryCount, for example 0 becomes 1.
                        Failed(
                            Load.Failed(
                                error.failureText(messaging.s),
                                false,
                                failureReference(error, messaging.s),
                            ),
                            messaging,
                            onRetry = remember { { retryCount.value++ } },
                        )
                    }
                } else {
                    val seenBy = result.getOrThrow()
                    // When both lists are empty, this message is the only content below the header
                    // row, because the loop below skips empty lists.
                    if (seenBy.seen.isEmpty() && seenBy.notSeen.isEmpty()) {
                        EmptyState(messaging.line(K.chatInfoNobody))
                    }
                    // The pair order puts "seen by" above "not seen". A section whose list is
                    // empty loses its header as well.
                    listOf(
                        K.chatInfoSeenBy to seenBy.seen,
                        K.chatInfoNotSeen to seenBy.notSeen,
                    ).forEach { (header, readers: List<SeenReader>) ->
                        if (readers.isNotEmpty()) {
                            Text(
                                messaging.line(header),
                                Modifier.padding(vertical = T.S2),
                                color = Ink.quiet,
                                style = TypeScale.caption,
                            )
                            readers.forEach { reader ->
                                Row(
                                    Modifier.fillMaxWidth().heightIn(min = T.TapMin),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Avatar(messaging, reader.photoUrl, reader.name, size = T.S8, gender = reader.gender)
                                    Spacer(Modifier.width(T.S3))
                                    // Weight 1 gives the name column the width left after the
                                    // avatar and spacer, so long names wrap to at most two lines.
                                    Column(Modifier.weight(1f)) {
                                        Text(reader.name, color = Ink.primary, maxLines = 2, style = TypeScale.label)
                                        // readAt is optional; when it is null, only the name is
                                        // shown.
                                        reader.readAt?.let { LtrText(it, TypeScale.caption, Ink.quiet) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }
}

/** Who has seen [messageId] of [chat], and who has not yet. */
@Composable
fun SeenBySheet(m: Messaging, chat: ChatThread, messageId: String, onDismiss: () -> Unit) {
    val result = remember { mutableStateOf<Result<SeenBy>?>(null) }
    val retry = remember { mutableStateOf(0) }
    LaunchedEffect(retry.value) {
        result.value = null
        result.value = try {
            Result.success(m.seenBy(chat.conversationId, messageId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    NSheet(onDismiss) { SeenBySheetContent(m, chat.message(messageId)?.sentAt, result, retry) }
}
