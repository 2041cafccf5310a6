/*
 * Renders one chat thread's screen state: the draft, edit mode, message selection, forwarding
 * picker, pending attachments, reply target, view-once viewer and summary. The local functions run
 * ChatThread calls in coroutines, then call refresh(tick) or bump tick so the screen recomposes
 * and re-reads thread data. Send clears the input before its coroutine runs. Back presses close
 * one open overlay at a time.
 */
package net.zalledor.feature.messaging

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.DeleteScope
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.OutgoingFile
import net.zalledor.shared.messaging.ViewOnceOpen
import net.zalledor.shared.messaging.consume
import net.zalledor.shared.messaging.consumeFailure
import net.zalledor.shared.messaging.deletedToast

@Composable
internal fun ThreadScreen(
    client: Client,
    thread: ChatThread,
    autoOpenMedia: Boolean,
    onDraftChange: (String) -> Unit,
    onBack: () -> Unit,
    onNavigateToMember: ((Long) -> Unit)? = null,
    onShowSafetyNumber: ((IdentityFingerprint) -> Unit)? = null,
    onViewProfile: ((PortableProfile) -> Unit)? = null,
    onOpenEncryptedBackup: ((Uint8List, String, String?) -> Unit)? = null,
) {
    val messaging by client.messaging.collectAsState()
    val lang by client.language.collectAsState()
    // A recomposition counter. Incrementing it, as consumeOnce does, makes this composable run
    // again and re-read values from thread.
    val tick = remember { mutableIntStateOf(0) }
    // Reading the value subscribes this composition to tick, even though the result is discarded.
    tick.intValue
    // These remember calls have no key, so they start from this thread's values once. If a
    // different thread is passed later, they keep their old state.
    val draft = remember { mutableStateOf(thread.draft) }
    val showScroll = remember { mutableStateOf(false) }
    val hasNewer = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<String?>(null) }
    val stashed = remember { mutableStateOf("") }
    val pending = remember { mutableStateOf<List<String>>(emptyList()) }
    val forwarding = remember { mutableStateOf<List<BubbleView>>(emptyList()) }
    val forwardQuery = remember { mutableStateOf("") }
    val forwardPreview = remember { mutableIntStateOf(0) }
    val filesState = remember { mutableStateOf<List<OutgoingFile>>(emptyList()) }
    val replyState = remember { mutableStateOf<BubbleView?>(null) }
    val onceState = remember { mutableStateOf(false) }
    val summaryState = remember { mutableStateOf("") }
    val viewingState = remember { mutableStateOf<Pair<String, ViewOnceOpen>?>(null) }
    val remindedState = remember { mutableIntStateOf(Int.MIN_VALUE) }
    val filterState = remember { mutableStateOf<MessageFilter?>(null) }
    val filterQuery = remember { mutableStateOf<String?>(null) }
    val filterHits = remember { mutableStateOf<List<java.time.LocalDate>>(emptyList()) }
    // These three flags are recomputed on every recomposition and drive the BackHandler below.
    val inSelection = pending.value.isNotEmpty()
    val showForward = forwarding.value.isNotEmpty()
    val showViewing = viewingState.value != null
    // Back is intercepted only while one of these overlays is open. Each press closes one layer,
    // in the order of the when branches. With both forwarding and a selection open, the first
    // press clears forwarding and the second clears pending.
    BackHandler(enabled = showForward || inSelection || summaryState.value.isNotEmpty() || showViewing) {
        when {
            showViewing -> viewingState.value = null
            showForward -> forwarding.value = emptyList()
            summaryState.value.isNotEmpty() -> summaryState.value = ""
            else -> pending.value = emptyList()
        }
    }

    // Clears all three forwarding states together, so the next forward starts with an empty query
    // and a preview count of 0.
    fun closeForward() {
        forwarding.value = emptyList()
        forwardQuery.value = ""
        forwardPreview.intValue = 0
    }
    // A non-empty summary enables the BackHandler, which clears it back to "".
    fun summarise() {
        scope.launch {
            summaryState.value = thread.localSummary(thread.threadId)
        }
    }
    // If editing holds an id, send submits the draft as an edit instead. Saved or Unchanged calls
    // endEdit. Closed drops the id and the stash without calling endEdit. Refused leaves edit mode
    // on so the user can try again. A toast is shown in every case.
    fun send() {
        val s = editing.value
        if (s != null) {
            scope.launch {
                val result = thread.edit(s, draft.value)
                when (result.outcome) {
                    ChatThread.EditOutcome.Saved, ChatThread.EditOutcome.Unchanged -> endEdit(editing, stashed, draft)
                    ChatThread.EditOutcome.Closed -> { editing.value = null; stashed.value = "" }
                    ChatThread.EditOutcome.Refused -> {}
                }
                say(toaster, result.toast)
                refresh(tick)
            }
            return
        }
        // Values are captured before the fields are reset, so the coroutine sends what was typed
        // while the input is already cleared for the next message.
        val body = draft.value; val attachments = filesState.value; val reply = replyState.value
        val replyId = reply?.id; val viewOnce = onceState.value
        draft.value = ""; filesState.value = emptyList(); replyState.value = null; onceState.value = false
        // Runs in its own coroutine, so the send is not held up waiting for it.
        scope.launch { thread.stopActivity() }
        scope.launch {
            // The send runs as a child job. The parent refreshes after 50 ms and scrolls to item 0
            // while the send is still running, then waits for it.
            val job = launch {
                val message = thread.send(body, attachments, replyId, viewOnce)
                if (message != null) say(toaster, message)
                refresh(tick)
            }
            delay(50); refresh(tick)
            listState.scrollToItem(0); job.join()
        }
    }
    fun forwardTo(picked: ChatThread) {
        scope.launch {
            launch {
                val result = thread.forward(forwarding.value.map { it.id }, picked.threadId)
                say(toaster, result.toast)
                // Only when something was delivered is a row built from the first forwardPreview
                // bubbles and moved to the front. For example, threads [A, B, C] with C picked
                // become [C, A, B]. closeForward runs either way.
                if (result.delivered.isNotEmpty()) {
                    val mine = picked.ownName(); val kept = forwarding.value.subList(0, forwardPreview.intValue)
                    val row = macos.chatThreadRow(picked.threadId, mine, kept, picked.unreadCount(), picked.deliveryOf(picked.newestId), true, picked.newestKey(), picked.inboxPreview(), picked.isFavorite())
                    Messaging.instance.refreshThreads(Messaging.instance.threads.replace(listOf(row) + Messaging.instance.threads.filter { it.id != row.id }))
                    refresh(tick)
                    listState.scrollToItem(0)
                }
                closeForward()
            }
        }
    }
    fun startDelete(list: List<String>, deleteScope: DeleteScope) {
        // The selection is cleared right away. The undo action passes the handle from startDelete
        // back to thread.undoDelete.
        val s = thread.startDelete(list, deleteScope)
        pending.value = emptyList(); refresh(tick)
        toaster.show(deletedToast(messaging, list.size), messaging.line(K.chatUndo)) { thread.undoDelete(s); refresh(tick) }
        // After 6000 ms, whatever takeDeleteFailure returns is passed to say.
        scope.launch { delay(6000); say(toaster, thread.takeDeleteFailure()); refresh(tick) }
    }
    fun openOnce(id: String) {
        // The opened flag makes the callback handed to guard.begin start consumeOnce at most once,
        // however often it is invoked.
        var opened = false
        guard.begin { if (!opened) { opened = true; scope.launch { consumeOnce(thread, id, tick) } } }
        scope.launch {
            val result = runCatching { consume(thread, id) }
            refresh(tick)
            // On an exception or an already-consumed result, guard.end is called and a toast is
            // shown. Otherwise viewingState is set, which opens the viewer and enables the
            // BackHandler.
            result.exceptionOrNull()?.let { error -> guard.end(); say(toaster, consumeFailure(thread, error)) }
            result.onSuccess {
                if (it.alreadyConsumed) { guard.end(); say(toaster, messaging.line(K.viewOnceAlreadyOpened)) }
                else viewingState.value = id to it
            }
        }
    }
    fun pin(id: String, on: Boolean) {
        scope.launch {
            val message = thread.pin(id, on)
            say(toaster, message)
            refresh(tick)
        }
    }
}

/**
 * Runs consumeSerially for the message and then increments tick directly, so ThreadScreen
 * recomposes afterwards.
 */
private suspend fun consumeOnce(
    thread: ChatThread,
    id: String,
    tick: MutableIntState,
) {
    consumeSerially(thread, id)
    tick.intValue += 1
}
