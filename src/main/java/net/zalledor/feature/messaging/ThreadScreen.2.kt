/*
 * Thin readers and writers over Compose state holders give the thread screen one named accessor
 * per piece of UI state (the internal ones serve the action files too), and the helpers below act
 * only through them. refresh bumps an integer counter, and goTo uses it after making a message
 * reachable, then scrolls to that message's row and highlights it for a while. onFilesPicked and
 * attach both work on the staged outgoing file list, under limits taken from the optional
 * messaging settings. endEdit moves the edit's source text into the draft body and resets the
 * edit state. send is the composer's send button, and pin pins or unpins one message.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MessagingSettings
import net.zalledor.shared.messaging.OutgoingFile
import net.zalledor.shared.messaging.ViewOnceOpen
import net.zalledor.shared.messaging.admit
import net.zalledor.shared.messaging.overCount
import net.zalledor.shared.messaging.refusalText

// Small state readers and writers used by the messaging thread screen, plus the
// helpers that refresh the list, jump to a message, attach files and end an inline edit.
private fun loadState(state: MutableState<Load<Unit>>): Load<Unit> =
    state.value

/**
 * Reads the counter that refresh increments, so each read after a refresh gives a value one higher
 * than before.
 */
private fun tick(state: MutableIntState): Int =
    state.intValue

private fun currentText(state: MutableState<String?>): String? =
    state.value

private fun pendingText(state: MutableState<String?>): String? =
    state.value

private fun stagedFiles(state: MutableState<List<OutgoingFile>>): List<OutgoingFile> =
    state.value

private fun bubbleState(state: MutableState<BubbleView>): BubbleView =
    state.value

private fun scrollTick(state: MutableIntState): Int =
    state.intValue

private fun editText(state: MutableState<String?>): String? =
    state.value

private fun sourceText(state: MutableState<String?>): String? =
    state.value

private fun suggestions(state: MutableState<List<String>>): List<String> =
    state.value

private fun queryText(state: MutableState<String?>): String? =
    state.value

private fun labelText(state: MutableState<String?>): String? =
    state.value

private fun isOpen(state: MutableState<Boolean>): Boolean =
    state.value

private fun setOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun draftBody(state: MutableState<String?>): String? =
    state.value

private fun draftTitle(state: MutableState<String?>): String? =
    state.value

private fun pairState(state: MutableState<Pair<List<String>, Boolean>>): Pair<List<String>, Boolean> =
    state.value

private fun choices(state: MutableState<List<String>>): List<String> =
    state.value

private fun hintText(state: MutableState<String?>): String? =
    state.value

private fun captionText(state: MutableState<String?>): String? =
    state.value

private fun linkText(state: MutableState<String?>): String? =
    state.value

private fun isBusy(state: MutableState<Boolean>): Boolean =
    state.value

private fun setBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isSheetOpen(state: MutableState<Boolean>): Boolean =
    state.value

internal fun setSheetOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun pickedName(state: MutableState<String?>): String? =
    state.value

private fun pageIndex(state: MutableIntState): Int =
    state.intValue

private fun highlightId(state: MutableState<String?>): String? =
    state.value

private fun settings(state: MutableState<MessagingSettings?>): MessagingSettings? =
    state.value

private fun isLoading(state: MutableState<Boolean>): Boolean =
    state.value

private fun setLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isDirty(state: MutableState<Boolean>): Boolean =
    state.value

private fun setDirty(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isReady(state: MutableState<Boolean>): Boolean =
    state.value

private fun setReady(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isMuted(state: MutableState<Boolean>): Boolean =
    state.value

private fun setMuted(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun tripleState(state: MutableState<Triple<String, List<String>, Int>>): Triple<String, List<String>, Int> =
    state.value

private fun nameText(state: MutableState<String?>): String? =
    state.value

private fun viewOnce(state: MutableState<Pair<String, ViewOnceOpen>>): Pair<String, ViewOnceOpen> =
    state.value

private fun isPinned(state: MutableState<Boolean>): Boolean =
    state.value

private fun setPinned(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun setTick(state: MutableIntState, n: Int) {
    state.intValue = n
}

private fun setHighlightId(state: MutableState<String?>, id: String?) {
    state.value = id
}

private fun setStaged(state: MutableState<List<OutgoingFile>>, files: List<OutgoingFile>) {
    state.value = files
}

private fun setEditText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setDraftBody(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setSourceText(state: MutableState<String?>, text: String?) {
    state.value = text
}

internal fun getSelected(state: MutableState<List<String>>): List<String> =
    state.value

internal fun setSelected(state: MutableState<List<String>>, ids: List<String>) {
    state.value = ids
}

internal fun getBurst(state: MutableIntState): Int =
    state.intValue

internal fun setBurst(state: MutableIntState, n: Int) {
    state.intValue = n
}

internal fun setMenu(state: MutableState<String?>, id: String?) {
    state.value = id
}

internal fun setDiscardAsk(state: MutableState<String?>, id: String?) {
    state.value = id
}

internal fun setVideoOf(state: MutableState<String?>, id: String?) {
    state.value = id
}

internal fun setReminderOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun settingsValue(state: MutableState<MessagingSettings?>): MessagingSettings? =
    state.value

internal fun setSettings(state: MutableState<MessagingSettings?>, settings: MessagingSettings?) {
    state.value = settings
}

internal fun setTitle(state: MutableState<String>, title: String) {
    state.value = title
}

/**
 * Shows a toast only for non-null text, so callers can pass a lookup result that may have nothing
 * to report.
 */
internal fun say(toaster: Toaster, s: String?) {
    if (s != null) toaster.show(s)
}

/**
 * Only the change of value matters here, not the number itself: 3 becomes 4.
 */
internal fun refresh(state: MutableIntState) {
    setTick(state, tick(state) + 1)
}

// Makes sure the message is reachable, scrolls to it and highlights it briefly.
internal fun goTo(
    scope: CoroutineScope,
    thread: ChatThread,
    list: LazyListState,
    toaster: Toaster,
    tick: MutableIntState,
    highlight: MutableState<String?>,
    id: String,
) {
    // Runs in the given scope so the waits below don't block the caller, and the whole jump ends
    // if that scope is cancelled.
    scope.launch {
        // When the message can't be reached, the user gets the thread's gone text and nothing is
        // scrolled or highlighted.
        if (!thread.reach(id)) {
            say(toaster, thread.jumpGone())
            return@launch
        }
        refresh(tick)
        // Rows are read only after this 50 ms pause that follows the counter bump.
        delay(50)
        val row = thread.rows().indexOfFirst { it.key == id }
        // A key that isn't among the rows gives -1, so no scroll happens, but the highlight below
        // is still set.
        if (row >= 0) list.animateScrollToItem(row)
        setHighlightId(highlight, id)
        // The highlight lasts about 1.6 seconds.
        delay(1_600)
        // Clears only its own highlight. If the user jumps to "a" and then to "b" one second
        // later, the highlight holds "b" when this check for "a" runs, so it stays.
        if (highlightId(highlight) == id) setHighlightId(highlight, null)
    }
}

private fun onFilesPicked(
    messaging: Messaging, state: MutableState<List<OutgoingFile>>,
    state1: MutableState<MessagingSettings?>, toaster: Toaster, picked: List<OutgoingFile>,
) {
    // admit weighs the newly picked files against those already staged and the settings, which may
    // be null.
    val admission = admit(stagedFiles(state), picked, settings(state1))
    // The staged list is replaced with the admitted result, not appended to.
    setStaged(state, admission.staged)
    // The refusal text may be null when nothing was refused, and say then shows nothing.
    say(toaster, messaging.refusalText(admission, settings(state1)))
}

// Refuses when the staged files already reach the attachment limit.
internal fun attach(
    messaging: Messaging, state: MutableState<MessagingSettings?>,
    state1: MutableState<List<OutgoingFile>>, toaster: Toaster,
    state2: MutableState<Boolean>,
) {
    // Without loaded settings the limit is 20.
    val limit = settings(state)?.maxAttachments ?: 20
    // Uses >= so a full list refuses too. With limit 5 and 5 files staged, 5 >= 5 shows the
    // over-count text.
    if (stagedFiles(state1).size >= limit) {
        say(toaster, messaging.overCount(limit))
    } else {
        // Below the limit, the only effect is setting this flag to true. No files are staged here.
        setPinned(state2, true)
    }
}

internal fun endEdit(
    state: MutableState<String?>, state1: MutableState<String?>,
    state2: MutableState<String?>,
) {
    // The edit text is cleared first. The source text is then copied into the draft body, and only
    // after that copy is it reset to an empty string, so the copy is never lost.
    setEditText(state, null)
    // If the source text is null, the draft body becomes null as well.
    setDraftBody(state2, sourceText(state1))
    setSourceText(state1, "")
}

/**
 * The composer's send: an edit in progress is saved and the draft kept before it comes back;
 * otherwise the draft goes out with the staged files, the reply and the view-once choice. The
 * composer empties at once; a failure is told once the thread answers.
 */
internal fun send(
    scope: CoroutineScope,
    editing: MutableState<String>,
    chat: ChatThread,
    draft: MutableState<String>,
    stashed: MutableState<String>,
    toast: Toaster,
    tick: MutableIntState,
    files: MutableState<List<OutgoingFile>>,
    replyTo: MutableState<BubbleView?>,
    viewOnce: MutableState<Boolean>,
    list: LazyListState,
) {
    val text = draft.value
    val edit = editing.value
    if (edit.isNotEmpty()) {
        editing.value = ""
        draft.value = stashed.value
        stashed.value = ""
        scope.launch {
            say(toast, chat.edit(edit, text))
            refresh(tick)
        }
        return
    }
    val out = files.value
    val reply = replyTo.value?.id
    val once = viewOnce.value
    draft.value = ""
    files.value = emptyList()
    replyTo.value = null
    viewOnce.value = false
    scope.launch {
        say(toast, chat.send(text, out, reply, once))
        refresh(tick)
        list.animateScrollToItem(0)
    }
}

/** Pins or unpins [id], then tells how that went. */
internal fun pin(scope: CoroutineScope, thread: ChatThread, toaster: Toaster, tick: MutableIntState, id: String, on: Boolean) {
    scope.launch {
        val told = try {
            if (on) thread.pin(id) else thread.unpin(id)
            thread.messaging.line(if (on) K.messagePinned else K.messageUnpinned)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            failureText(e, thread.messaging.s)
        }
        say(toaster, told)
        refresh(tick)
    }
}
