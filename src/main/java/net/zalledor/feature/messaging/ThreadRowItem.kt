/*
 * Renders one entry of a chat's lazy list by index: a centred day caption, a shaded unread
 * divider, or a message bubble. For a message, it connects each bubble gesture to the shared
 * screen state passed into the constructor, such as selection, highlight, reply target, menu,
 * photo and video viewers and the reactors sheet. Most actions launch on the supplied scope, call
 * into the ChatThread, report through the toaster, then increment tick so that composables reading
 * it recompose. While any message is selected, the hint, re-share, menu and reply gestures do
 * nothing.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextAlign

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.zalledor.design.Ink
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatDesign
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.RowKind
import net.zalledor.shared.messaging.ThreadRow

/** Renders one row of the messages list. */
internal class ThreadRowItem(
    private val items: List<ThreadRow>,
    private val chat: ChatThread,
    private val rects: MutableMap<String, Rect>,
    private val hintRow: ThreadRow?,
    private val coach: CoachRunner,
    private val photoId: String?,
    private val m: Messaging,
    private val design: ChatDesign,
    private val scope: CoroutineScope,
    private val toast: Toaster,
    private val feel: HapticFeedback,
    private val guard: CaptureGuard,
    private val selected: MutableState<Set<String>>,
    private val highlight: MutableState<String?>,
    private val replyTo: MutableState<BubbleView?>,
    private val tick: MutableIntState,
    private val burst: MutableIntState,
    private val menu: MutableState<BubbleView?>,
    private val list: LazyListState,
    private val reactorsOf: MutableState<ReactorsTarget?>,
    private val viewing: MutableState<ViewingPhoto?>,
    private val photoView: MutableState<PhotoRef?>,
    private val videoOf: MutableState<String?>,
    private val discardAsk: MutableState<BubbleView?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws. Each row kind below draws its own
        // content, with no shared wrapper.
        val row = items[index]
        when (row.kind) {
            RowKind.Day -> {
                Text(
                    text = row.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = T.s2),
                    color = Ink.quiet,
                    textAlign = TextAlign.Center,
                    style = TypeScale.caption
                )
            }

            RowKind.Unread -> {
                Text(
                    text = row.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(vertical = T.s1),
                    color = Ink.accent,
                    textAlign = TextAlign.Center,
                    style = TypeScale.caption
                )
            }

            RowKind.Message -> {
                // A Message row must carry a non-null message, or this throws.
                val message = row.message!!
                // Messages still being sent carry a "local-" id.
                val pending = message.id.startsWith("local-")
                // Selection and highlight are read from state during composition, so this row
                // recomposes whenever either changes.
                val isSelected =
                    selected.value.contains(message.id)
                val isHighlight = message.id == highlight.value
                val onReply: (() -> Unit)?
                if (selected.value.isEmpty() && !pending) {
                    onReply = { replyTo.value = message }
                } else {
                    onReply = null
                }
                Bubble(
                    m,
                    message,
                    isSelected,
                    isHighlight,
                    design,
                    {
                        // The outcome decides the toast: someone else's message or a pending one
                        // is refused before hintRecent runs. Only a true result from hintRecent
                        // reports success.
                        if (selected.value.isEmpty()) {
                            scope.launch {
                                try {
                                    when {
                                        !message.isMine() -> toast.show(false, "Only your messages can be hinted.")
                                        pending -> toast.show(false, "Still sending - try again in a moment.")
                                        chat.hintRecent(message) -> toast.show(
                                            true,
                                            "Hint queued."
                                        )

                                        else -> toast.show(
                                            false,
                                            "Hint unavailable - check sync in Settings."
                                        )
                                    }
                                } catch (c: Throwable) {
                                    // Cancellation is rethrown so structured cancellation still
                                    // works. Without this, a cancelled scope would show a bogus
                                    // "Couldn't hint" toast.
                                    if (c is kotlinx.coroutines.CancellationException) throw c
                                    toast.show(false, "Couldn't hint: ${c.message}")
                                } finally {
                                    // Because this runs in finally, tick is bumped after success,
                                    // refusal, failure and cancellation alike.
                                    tick.intValue++
                                }
                            }
                        }
                    },
                    {
                        if (selected.value.isEmpty() && !pending) {
                            feel.performHapticFeedback(HapticFeedbackType.LongPress)
                            scope.launch {
                                // burst counts attempts, not successes, because it is incremented
                                // before the outcome is known.
                                burst.value = burst.value + 1
                                try {
                                    when {
                                        !message.isMine() -> toast.show(false, "Only your photos can be re-shared.")
                                        // Unlike hinting, re-sharing is gated on pending before
                                        // launch, so the pending branch has no toast here.
                                        chat.resendHintRecent(message, m) -> toast.show(
                                            true,
                                            "Photo queued again."
                                        )

                                        else -> toast.show(
                                            false,
                                            "Photo unavailable - check sync in Settings."
                                        )
                                    }
                                } catch (c: Throwable) {
                                    if (c is kotlinx.coroutines.CancellationException) throw c
                                    toast.show(false, "Couldn't share photo: ${c.message}")
                                } finally {
                                    tick.intValue++
                                }
                            }
                        }
                    },
                    { if (selected.value.isEmpty() && !pending) menu.value = message },
                    {
                        // locate runs off the main thread. The scroll and highlight then happen
                        // back on the scope's dispatcher, and a null position means the message
                        // can't be found.
                        scope.launch {
                            val at =
                                withContext(Dispatchers.IO) {
                                    chat.locate(
                                        message
                                    )
                                }
                            if (at != null) {
                                // Scroll first and highlight second, so the highlighted bubble is
                                // already on screen when it recomposes.
                                list.scrollToItem(at)
                                tick.intValue++
                                highlight.value = message.id
                            } else toast.show(false, "Message isn't in this chat anymore.")
                        }
                    },
                    { emoji ->
                        scope.launch {
                            try {
                                // A failed reaction shows the exception's message, or a fallback
                                // if it has none.
                                chat.react(message, emoji, m)
                            } catch (c: Throwable) {
                                if (c is kotlinx.coroutines.CancellationException) throw c
                                toast.show(false, c.message ?: "Couldn't react.")
                            }
                            // This sits outside try and finally, so a cancelled launch skips the
                            // tick bump, unlike the hint handlers.
                            tick.intValue++
                        }
                    },
                    {
                        // The reactors sheet gets every emoji key currently on the message, in the
                        // map's iteration order.
                        reactorsOf.value = ReactorsTarget(
                            message.reactions.keys.toList(),
                            message.id
                        )
                    },
                    { emoji ->
                        chat.unreact(message, emoji)
                        // unreact runs synchronously on the calling thread, with no coroutine and
                        // no error handling.
                        tick.intValue++
                    },
                    {
                        scope.launch {
                            // Only one photo can open at a time. A tap while any viewing state
                            // exists is ignored.
                            if (viewing.value != null) return@launch
                            // This placeholder state, with the loading text, holds the slot until
                            // the photo is fetched.
                            viewing.value = ViewingPhoto(message.id, null, null, "Opening…")
                            try {
                                val n =
                                    withContext(Dispatchers.IO) { chat.viewPhoto(message, m) }
                                val live = viewing.value
                                // The result applies only if the viewer still belongs to this
                                // message and has no file yet. If the user closed it or opened
                                // something else meanwhile, the result is dropped without a toast.
                                if (live?.id == message.id && live.file == null) {
                                    // A null result or an empty byte array both count as
                                    // unavailable.
                                    if (n != null && n.bytes.isNotEmpty()) {
                                        viewing.value = ViewingPhoto(
                                            message.id,
                                            n,
                                            null,
                                            null
                                        )
                                    } else {
                                        viewing.value = null
                                        toast.show(false, "Photo unavailable.")
                                    }
                                }
                            } catch (c: Throwable) {
                                if (c is kotlinx.coroutines.CancellationException) throw c
                                val live = viewing.value
                                // An error clears the viewer only if it still belongs to this
                                // message, so another photo opened in the meantime is left alone.
                                if (live?.id == message.id) {
                                    viewing.value = null
                                    toast.show(false, c.message ?: "Decrypt failed")
                                }
                            } finally {
                                tick.intValue++
                            }
                        }
                    },
                    { c, _ -> photoView.value = PhotoRef(c, message.id) },
                    { c -> videoOf.value = c },
                    onReply,
                    Modifier
                        .onGloballyPositioned { rects[message.id] = it.boundsInRoot() }
                        .coachTarget(
                            if (message.id == hintRow?.key) coach.targets else null,
                            "thread.hint"
                        )
                        .coachTarget(
                            if (message.id == photoId) coach.targets else null,
                            "thread.photo"
                        ),
                    {
                        scope.launch {
                            try {
                                // A false result from retryBackup shows no toast. Only a true
                                // result or an exception gives feedback.
                                if (chat.retryBackup(
                                        message.id
                                    )
                                ) toast.show(
                                    true,
                                    "Queued again."
                                )
                            } catch (c: Throwable) {
                                // Cancellation is rethrown before the error toast, so a cancelled
                                // retry never reports as a failure.
                                if (c is kotlinx.coroutines.CancellationException) throw c
                                toast.show(
                                    false,
                                    c.message ?: "Couldn't queue."
                                )
                            }
                            tick.intValue++
                        }
                    },
                    { discardAsk.value = message }
                )
            }
        }
    }
}
