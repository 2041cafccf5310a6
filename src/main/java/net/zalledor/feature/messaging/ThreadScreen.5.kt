/*
 * Event handlers and small composables for a chat thread screen. Most handlers share one shape:
 * they change Compose state at once on the calling thread, then launch a coroutine in the caller's
 * scope that calls into ChatThread or Messaging, and finally increment a MutableIntState counter
 * so any composable reading it recomposes. UI state such as the selection, pending dialogs or the
 * reply is cleared before the coroutine starts, so a second tap sees the cleared state rather than
 * the old one. Results and failures reach the user as toasts through say.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.DeleteScope
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MessagingSettings
import net.zalledor.shared.messaging.OutgoingFile
import net.zalledor.shared.messaging.Pin
import net.zalledor.shared.messaging.viewOnceToggleText

/**
 * Runs an action against [thread] in [scope], then bumps [refreshTick].
 */
private fun runThreadAction(
    scope: CoroutineScope,
    messaging: Messaging,
    thread: ChatThread,
    state: MutableState<ThreadViewModel?>,
    refreshTick: MutableIntState,
) {
    scope.launch {
        // The lambda receives the current value held for this contact and replaces it with a
        // freshly loaded thread view using the thread's default filter, passing whether a value
        // already existed.
        messaging.transform(thread.contactKey) { current ->
            BubbleView.loadThread(thread, thread.defaultFilter(), current != null)
        }
        // Inside the coroutine, so the counter only moves after transform has returned and
        // observers reload the new view.
        refreshTick.intValue++
    }
}

/**
 * Steps to the next pin and scrolls it into view, wrapping after the last so the
 * banner always has somewhere to go.
 */
private fun onPinSelected(
    sortedPins: List<Pin>,
    state: MutableIntState,
    scope: CoroutineScope,
    thread: ChatThread,
    lazyState: LazyListState,
    toaster: Toaster,
    tick: MutableIntState,
    focusId: MutableState<String?>,
    p: Pin,
) {
    // With 3 pins and index 2, (2 + 1) % 3 gives 0, wrapping back to the first pin. The list must
    // be non-empty because its size is the modulus. The scroll target is p's message, not the pin
    // at the new index.
    state.intValue = (state.intValue + 1) % sortedPins.size
    goTo(scope, thread, lazyState, toaster, tick, focusId, p.messageId)
}

/** Starts a send unless one is already running. */
private fun onSend(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    thread: ChatThread,
    messaging: Messaging,
    toaster: Toaster,
    fires: MutableIntState,
) {
    // The flag is checked and set synchronously before launching, so a second tap arriving before
    // the coroutine runs is ignored rather than starting another send.
    if (!isSending(state)) {
        setSending(state, true)
        scope.launch {
            thread.clearDraft()
            messaging.draftCleared()
            // Bumped only after the draft has been cleared both in the thread and in Messaging.
            fires.intValue++
            setSending(state, false)
        }
    }
}

/** Toggles view-once for the staged files, announcing the new state. */
private fun onToggleViewOnce(
    messaging: Messaging,
    state: MutableState<Boolean>,
    pending: MutableState<List<OutgoingFile>>,
    toaster: Toaster,
) {
    // The flag is flipped first, so the announcement is built from the new value, together with
    // whether any files are staged.
    setViewOnce(state, !isViewOnce(state))
    say(
        toaster,
        viewOnceToggleText(
            messaging,
            isViewOnce(state),
            false,
            pendingFiles(pending).isNotEmpty(),
        ),
    )
}

/** Tracks what the user is typing and tells the thread it just changed. */
private fun onDraftChanged(
    scope: CoroutineScope,
    state: MutableState<String>,
    thread: ChatThread,
    text: String,
) {
    // The local text updates at once so the field tracks each keystroke, while the thread is told
    // in a separate coroutine per change.
    setDraftText(state, text)
    scope.launch { thread.draftChanged(text) }
}

/** Drops the pending reply and the thread's reply media index. */
private fun onClearReply(thread: ChatThread, state: MutableState<BubbleView?>) {
    // Both pieces of the reply are dropped together so the composer and the thread agree that no
    // reply is pending.
    setReplyTo(state, null)
    thread.replyMediaIndex = null
}

/** The voice-note composer, wired to send the finished recording. */
@Composable
private fun voiceSection(
    messaging: Messaging,
    scope: CoroutineScope,
    thread: ChatThread,
    toaster: Toaster,
    settings: MutableState<MessagingSettings?>,
    recordingVoice: MutableState<Boolean>,
    replyTo: MutableState<BubbleView?>,
    viewOnce: MutableState<Boolean>,
    retryTick: MutableIntState,
) {
    val s = messagingSettings(settings)
    // Null when no settings are loaded yet, and passed on to the recorder as null.
    val maxFileBytes = s?.maxFileBytes
    // Remembered per scope and thread, so the recorder gets the same callback across
    // recompositions until either changes.
    val onStart: () -> Unit = remember(scope, thread) {
        {
            scope.launch { thread.voiceRecordingPausedDraft() }
        }
    }
    val onRecordingChanged: (Boolean) -> Unit = remember(scope, thread) {
        { recording ->
            setRecordingVoice(recordingVoice, recording)
            // Only stopping a recording resumes the draft; starting one is handled by onStart.
            if (!recording) {
                scope.launch { thread.voiceRecordingResumedDraft() }
            }
        }
    }
    val onRecorded: (OutgoingFile) -> Unit = remember(scope, toaster, thread) {
        { file ->
            // The reply and the view-once choice go with this recording, then reset.
            val reply = replyBubble(replyTo)?.id
            val asViewOnce = isViewOnce(viewOnce)
            // Values are read before the reset, so this recording keeps them while the next one
            // starts with no reply and view-once off.
            setReplyTo(replyTo, null)
            setViewOnce(viewOnce, false)
            scope.launch { thread.sendVoiceNote(file, reply, asViewOnce, toaster, retryTick) }
        }
    }
    // The recorder gets the size limit and the three callbacks defined above.
    VoiceRecorder(messaging, maxFileBytes, onStart, onRecordingChanged, onRecorded)
}

/** Edits message [id] to [text], reporting the outcome or the rejection. */
private fun onEditSubmitted(
    scope: CoroutineScope,
    thread: ChatThread,
    id: String,
    text: String,
    messaging: Messaging,
    toaster: Toaster,
    refreshTick: MutableIntState,
) {
    scope.launch {
        // edit returns a Result: success shows the edited notice and refreshes, and failure passes
        // the exception, possibly null, to reportSendFailure.
        val result = thread.edit(id, text)
        if (result.isSuccess) {
            say(toaster, messaging.line(K.messageEdited))
            refreshTick.intValue++
        } else {
            reportSendFailure(result.exceptionOrNull(), messaging, toaster)
        }
    }
}

/**
 * Closes the sheet, takes the current selection and clears it, then applies
 * [target] to the taken messages.
 */
private fun onSelectionTargetPicked(
    scope: CoroutineScope,
    sheetOpen: MutableState<Boolean>,
    selection: MutableState<List<String>>,
    thread: ChatThread,
    toaster: Toaster,
    refreshTick: MutableIntState,
    target: String,
) {
    setSheetOpen(sheetOpen, false)
    // The ids are taken before the selection is emptied, so the coroutine works on that snapshot
    // even though the UI shows no selection by then.
    val ids = selectedIds(selection)
    setSelectedIds(selection, emptyList())
    scope.launch {
        thread.applyToSelection(ids, target, toaster)
        refreshTick.intValue++
    }
}

@Composable
internal fun voiceLeaveTitle(messaging: Messaging) {
    Text(messaging.line(K.voiceLeaveTitle))
}

@Composable
internal fun voiceLeaveBody(messaging: Messaging) {
    Text(messaging.line(K.voiceLeaveBody))
}

/** Confirms leaving: closes the dialog, ends the recording state and runs [onConfirm]. */
@Composable
internal fun voiceLeaveConfirm(
    onConfirm: () -> Unit,
    voiceLeaveDialog: MutableState<Boolean>,
    recordingVoice: MutableState<Boolean>,
    messaging: Messaging,
) {
    // Keyed only on onConfirm. It closes the dialog and ends the recording state before running
    // onConfirm, so the caller's action sees recording already off.
    val confirm = remember(onConfirm) {
        {
            setVoiceLeaveDialog(voiceLeaveDialog, false)
            setRecordingVoice(recordingVoice, false)
            onConfirm()
        }
    }
    TextButton(onClick = confirm) {
        Text(messaging.line(K.voiceLeaveConfirm), color = Ink.bad)
    }
}

/** Closes the leave dialog and keeps recording. */
@Composable
internal fun voiceLeaveStay(
    voiceLeaveDialog: MutableState<Boolean>,
    messaging: Messaging,
) {
    // Remembered without keys, so it always writes to the holder passed on first composition.
    val stay = remember { { setVoiceLeaveDialog(voiceLeaveDialog, false) } }
    TextButton(onClick = stay) {
        Text(messaging.line(K.voiceLeaveStay))
    }
}

/**
 * Carries out a delete the user just confirmed: forgets the confirmation, then
 * hands off to [startDelete].
 */
private fun onDeleteConfirmed(
    ids: List<String>,
    pendingDelete: MutableState<Pair<List<String>, Boolean>?>,
    thread: ChatThread,
    toaster: Toaster,
    messaging: Messaging,
    scope: CoroutineScope,
    selectedIds: MutableState<List<String>>,
    refreshTick: MutableIntState,
    deleteScope: DeleteScope,
) {
    // The confirmation is forgotten first, so the dialog closes before the delete runs in
    // startDelete.
    setPendingDelete(pendingDelete, null)
    startDelete(thread, toaster, messaging, scope, selectedIds, refreshTick, ids, deleteScope)
}

/** Schedules [s] for [at]. */
private fun onScheduled(
    scope: CoroutineScope,
    pendingSchedule: MutableState<String?>,
    thread: ChatThread,
    s: String,
    toaster: Toaster,
    refreshTick: MutableIntState,
    at: Instant,
) {
    // The pending schedule is cleared before the coroutine starts, and the refresh follows once
    // schedule returns.
    setPendingSchedule(pendingSchedule, null)
    scope.launch {
        thread.schedule(s, at, toaster)
        refreshTick.intValue++
    }
}

/** Clears the pending pin and hands [id] to [pin]. */
private fun onPinConfirmed(
    id: String,
    pendingPin: MutableState<String?>,
    scope: CoroutineScope,
    thread: ChatThread,
    toaster: Toaster,
    refreshTick: MutableIntState,
) {
    setPendingPin(pendingPin, null)
    // The false flag is passed through to pin unchanged.
    pin(scope, thread, toaster, refreshTick, id, false)
}

/** Bumps the retry count, then retries [id]. */
private fun onRetry(
    scope: CoroutineScope,
    retryTick: MutableIntState,
    thread: ChatThread,
    id: String,
    messaging: Messaging,
    toaster: Toaster,
    refreshTick: MutableIntState,
) {
    // The retry counter moves at once, before the retry runs, while refreshTick moves only after
    // retry returns.
    retryTick.intValue++
    scope.launch {
        thread.retry(id, messaging, toaster)
        refreshTick.intValue++
    }
}

/** Sends a reply to a view-once message and confirms it with a toast. */
private fun onViewOnceReply(
    scope: CoroutineScope,
    messaging: Messaging,
    thread: ChatThread,
    id: String,
    toaster: Toaster,
    refreshTick: MutableIntState,
    words: String,
) {
    scope.launch {
        thread.sendViewOnceReply(id, words)
        refreshTick.intValue++
    }
    // Outside the coroutine, so the confirmation toast appears right after the send is launched
    // without waiting for it to finish.
    say(toaster, messaging.line(K.viewOnceReplySent))
}

/** Closes the open view-once message and ends the capture guard. */
private fun onViewOnceClosed(
    guard: CaptureGuard,
    pendingViewOnce: MutableState<Pair<String, ViewOnceOpen>?>,
) {
    // The open view-once state is cleared before the capture guard is ended.
    setPendingViewOnce(pendingViewOnce, null)
    guard.end()
}
