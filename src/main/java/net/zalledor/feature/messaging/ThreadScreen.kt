/*
 * Renders one conversation as a scrolling list of message bubbles and sends every per-message
 * action to a sheet, a dialog or a background call on a ChatThread. The thread is loaded once per
 * conversation id and then kept live while the screen is resumed. After every mutation or change
 * event the integer tick is bumped, and the remembered snapshots of rows, presence and design are
 * keyed on it, so they are re-read. Each sheet is driven by a nullable key state: setting the key
 * shows the sheet, and its dismiss callback clears the key. Failures from thread calls are caught
 * and shown as plain toasts instead of being thrown. The composer sits in the bottom bar; the
 * draft comes back with the thread and is kept when the screen goes, and ThreadPollLoop brings
 * in the other side's messages while the screen shows.
 */
package net.zalledor.feature.messaging

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NScreen
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.MessageAction
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MessagingSettings
import net.zalledor.shared.messaging.OutgoingFile
import net.zalledor.shared.messaging.PresenceLine
import net.zalledor.shared.messaging.RowKind
import net.zalledor.shared.messaging.ViewOnceOpen
import net.zalledor.shared.messaging.viewOnceAllowed
import net.zalledor.shared.messaging.viewOnceToggleText

@Composable
fun ThreadScreen(
    m: Messaging,
    conversationId: String,
    back: () -> Unit,
    open: (String) -> Unit,
    // A message to scroll to once the thread has loaded.
    jump: String? = null,
) {
    // Keyed on conversationId, so a new ChatThread is built only when the id changes; the
    // DisposableEffect below hands the old one to m.release.
    val thread = remember(conversationId) { ChatThread(m, conversationId) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val listState = rememberLazyListState()

    // Stays Loading until the load effect finishes, then holds Ready(Unit) or the Failed result
    // from load.
    var state by remember { mutableStateOf<Load<Unit>>(Load.Loading) }
    // Bumped after every change; snapshots of the thread below are keyed on it.
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState
    var title by remember { mutableStateOf("") }
    var draft by remember { mutableStateOf("") }
    var staged by remember { mutableStateOf(emptyList<OutgoingFile>()) }
    var reply by remember { mutableStateOf<BubbleView?>(null) }
    // Only ever incremented, so each heart tap gives HeartBurst a new value to react to.
    var burst by remember { mutableIntStateOf(0) }        // heart effect
    val haptics = LocalHapticFeedback.current
    var editing by remember { mutableStateOf<String?>(null) }
    var editText by remember { mutableStateOf("") }
    val selectedState = remember { mutableStateOf(emptyList<String>()) }
    var selected by selectedState
    var menuKey by remember { mutableStateOf<String?>(null) }   // long-press message menu
    var pendingDiscardKey by remember { mutableStateOf<String?>(null) }
    // On-screen bounds of each bubble, for anchoring the long-press menu.
    val bounds = remember { mutableMapOf<String, Rect>() }
    val coach = remember { CoachRunner(m) }
    // The chat's tours are offered once per screen, after the load.
    val taught = remember { mutableStateOf(false) }
    val recordingVoice = remember { mutableStateOf(false) }
    val ltr = LocalLayoutDirection.current == LayoutDirection.Ltr
    var busy by remember { mutableStateOf(false) }
    // The message key under each sheet.
    var reportKey by remember { mutableStateOf<String?>(null) }
    var reactorsKey by remember { mutableStateOf<String?>(null) }
    // Pairs the target keys with the flag that DeleteSheet receives as forAll; act always sets the
    // flag to true.
    var deleteKey by remember { mutableStateOf<Pair<List<String>, Boolean>?>(null) }
    var forwardKey by remember { mutableStateOf<List<String>?>(null) }
    var reminderKey by remember { mutableStateOf<String?>(null) }
    var translateKey by remember { mutableStateOf<String?>(null) }
    var seenByKey by remember { mutableStateOf<String?>(null) }
    var pickingReaction by remember { mutableStateOf(false) }
    var pinnedSheet by remember { mutableStateOf(false) }
    // The key of a pin the user is about to release — drives the confirm dialog.
    var unpinKey by remember { mutableStateOf<String?>(null) }
    var pinIndex by remember { mutableIntStateOf(0) }
    val highlightState = remember { mutableStateOf<String?>(null) }
    var highlight by highlightState
    val settingsState = remember { mutableStateOf<MessagingSettings?>(null) }
    var settings by settingsState
    var searching by remember { mutableStateOf(false) }
    var showEmoji by remember { mutableStateOf(false) }
    // While set, back asks before leaving the thread.
    var guardBack by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    BackHandler(guardBack) { confirmLeave = true }
    // Holds the message key, its file list and the index to show first, destructured in that order
    // further down.
    var viewingMedia by remember { mutableStateOf<Triple<String, List<String>, Int>?>(null) }
    var playingVideo by remember { mutableStateOf<String?>(null) }
    // In-app view-once viewer: the message id shown + the open the viewer plays.
    val viewingState = remember { mutableStateOf<Pair<String, ViewOnceOpen>?>(null) }
    var viewing by viewingState
    // The next send opens only once for its reader; the chat's appearance sheet.
    var viewOnce by remember { mutableStateOf(false) }
    var designing by remember { mutableStateOf(false) }
    // Secure while a view-once is on screen, released on close.
    val guard = remember { CaptureGuard(context.activity()) }

    // Every error path below goes through here, so failures always appear as Plain toasts.
    fun say(text: String) {
        toaster.say(text)
    }

    // Changing tick is the only thing that invalidates the remember(tick) snapshots; a mutation
    // without refresh leaves stale rows on screen.
    fun refresh() {
        tick++
    }

    // Looks the key up in the current rows. An unknown key returns silently with no scroll or
    // highlight, and the highlight is set only after the scroll animation completes.
    fun goTo(key: String) {
        scope.launch {
            val index = thread.rows().indexOfFirst { it.key == key }
            if (index < 0) return@launch
            listState.animateScrollToItem(index)
            highlight = key
            refresh()
        }
    }

    // An empty key list does nothing. Reply, Remind, Translate, SeenBy and Report use only the
    // first key, while React, Select, Forward and Delete keep them all. Select merges without
    // duplicates, e.g. selected [a, b] plus [b, c] gives [a, b, c]. Any other action runs
    // thread.perform in a coroutine.
    fun act(action: MessageAction, keys: List<String>) {
        val key = keys.firstOrNull() ?: return
        when (action) {
            // Sets reply to null if the key is no longer among the rows.
            MessageAction.Reply -> reply = thread.rows().firstOrNull { it.key == key }?.message
            MessageAction.React -> {
                selected = keys
                pickingReaction = true
            }
            MessageAction.Select -> selected = (selected + keys).distinct()
            MessageAction.Forward -> forwardKey = keys
            MessageAction.Delete -> deleteKey = keys to true
            MessageAction.Remind -> reminderKey = key
            MessageAction.Translate -> translateKey = key
            MessageAction.Info -> seenByKey = key
            MessageAction.Report -> reportKey = key
            else -> scope.launch {
                // An exception without a message toasts empty text, and refresh still runs after a
                // failure.
                runCatching { thread.perform(action, keys) }.onFailure { say(failureText(it, m.s)) }
                refresh()
            }
        }
    }

    val saveRequest = rememberSaveGate(m) { say(it) }
    val placePicker = rememberPlacePicker()

    // Runs when the id changes or the screen leaves composition, releasing the thread built for
    // that id.
    DisposableEffect(conversationId) {
        onDispose {
            // The draft as left is kept for the next open.
            m.background.launch { runCatching { thread.saveDraft(draft) } }
            m.release(thread)
        }
    }
    // Load the thread, mark it read, then land on the requested message if any.
    LaunchedEffect(conversationId) {
        // Settings are fetched in a child launch, so thread.load does not wait for them.
        val loaded = load(m) {
            launch { settings = m.settings() }
            thread.load()
            title = thread.title
            draft = thread.draft
            refresh()
        }
        // Any result that is not Ready is cast to Failed. markRead runs whatever the outcome.
        state = if (loaded is Load.Ready) Load.Ready(Unit) else loaded as Load.Failed
        thread.markRead()
        // After marking read, an explicit jump argument wins over one stored in m for this
        // conversation.
        refresh()
        (jump ?: m.takeJump(conversationId))?.let { goTo(it) }
        scope.launch { showCoachHints(thread.rows().firstOrNull { it.message != null }, null, coach, thread.pins, taught, selectedState, ltr, recordingVoice) }
        // Then new messages from the other side come in by polling, marked read as they do.
        ThreadPollLoop(m, conversationId, thread, scope, listState, toaster, tickState, highlightState, settingsState).run()
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(conversationId) {
        // The block restarts on every resume: settings are re-read, a pending jump is taken once the
        // thread is loaded (before that, the load takes it), and changes are collected until
        // leaving RESUMED cancels the collection.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            settings = m.settings()
            if (state is Load.Ready) m.takeJump(conversationId)?.let { goTo(it) }
            thread.changes().collect { refresh() }
        }
    }
    var mediaSheet by remember { mutableStateOf(false) }
    // Picked Uris are appended, so earlier staged attachments are kept.
    val attachers = rememberAttachers { picked ->
        staged = staged + picked
    }
    // Re-read only when tick changes, not on every recomposition.
    val presence = remember(tick) { thread.presence() }

    // While messages are selected, the heading shows the selection count instead of the title.
    val heading = if (selected.isEmpty()) title else m.selectedCount(selected.size)
    // Back first clears a selection, then asks before leaving when guarded, and only otherwise
    // leaves.
    val onBack: () -> Unit = when {
        selected.isNotEmpty() -> { { selected = emptyList() } }
        guardBack -> { { confirmLeave = true } }
        else -> back
    }
    val navTitle = m.line(if (selected.isEmpty()) K.back else K.chatSelectionCancel)
    // The presence line is hidden during selection; with no line, subtitle is null.
    val line = presence?.takeIf { selected.isEmpty() }
    val subtitle: (@Composable () -> Unit)? = if (line == null) null else { { Presence(line) } }
    NScreen(
        heading,
        onBack,
        navTitle,
        {
            // The info action opens this conversation through open and is hidden while selecting.
            if (selected.isEmpty()) {
                TextButton(onClick = { open("/messages/$conversationId/search") }) { Text(m.line(K.chatActionSearch)) }
                TextButton(onClick = { open("/messages/$conversationId/info") }) { Text(m.line(K.chatInfo)) }
                TextButton(onClick = { designing = true }) { Text(m.line(K.chatDesignTitle)) }
            }
        },
        subtitle,
        true,
        bottomBar = {
            // Typing is told as the draft changes. Send takes the draft, the staged files and the
            // reply (or saves the edit under way), empties the composer at once and tells a
            // failure once the thread answers; the failed message stays for retry or discard.
            Column {
                // A direct chat offers view once for a text or a single file.
                if (viewOnceAllowed(thread.group, staged.size) && thread.blockedLine == null) {
                    ViewOnceChip(m, viewOnce) {
                        viewOnce = !viewOnce
                        say(m.viewOnceToggleText(viewOnce, false, staged.isNotEmpty()))
                    }
                }
                Composer(
                    m, thread, draft,
                    { text ->
                        draft = text
                        scope.launch { runCatching { reportTyping(thread, text) } }
                    },
                    staged, { staged = it },
                    reply, { reply = null; thread.replyMediaIndex = null },
                    editing != null, { editing = null; draft = editText },
                    { mediaSheet = true },
                    {
                        val text = draft
                        val files = staged
                        val to = reply?.id
                        val edit = editing
                        val once = viewOnce && viewOnceAllowed(thread.group, files.size)
                        viewOnce = false
                        draft = ""
                        staged = emptyList()
                        reply = null
                        editing = null
                        scope.launch {
                            runCatching { thread.stopActivity() }
                            (if (edit != null) thread.edit(edit, text) else thread.send(text, files, to, once))?.let { say(it) }
                            refresh()
                            listState.animateScrollToItem(0)
                        }
                    },
                    // A voice note goes with the reply and the view-once choice under way, as a
                    // message does; the others see "recording" while it is made.
                    recording = recordingVoice.value,
                    mic = {
                        VoiceRecorder(m, settings?.maxFileBytes, { scope.launch { runCatching { signalRecording(thread) } } }, { recordingVoice.value = it }) { file ->
                            val to = reply?.id
                            val once = viewOnce && viewOnceAllowed(thread.group, 1)
                            viewOnce = false
                            reply = null
                            scope.launch {
                                runCatching { thread.stopActivity() }
                                thread.send("", listOf(file), to, once)?.let { say(it) }
                                refresh()
                                listState.animateScrollToItem(0)
                            }
                        }
                    },
                    coach = coach.targets,
                    maxCaption = settings?.maxBodyLength,
                )
            }
        },
    ) { padding ->
        val rows = remember(tick) { thread.rows() }
        // Items are keyed by row key so each bubble stays bound to its message when rows change;
        // the list runs newest first from the bottom, and a row without a message is a day or the
        // unread marker, shown by its label.
        LazyColumn(state = listState, contentPadding = padding, reverseLayout = true) {
            items(rows, key = { it.key }) { row ->
                row.message?.let { view ->
                    Bubble(
                        m, view, view.id in selected, view.id == highlight, thread.design,
                        onTap = { if (selected.isNotEmpty()) selected = if (view.id in selected) selected - view.id else selected + view.id },
                        onDouble = {
                            burst++
                            scope.launch {
                                runCatching { thread.like(view.id) }.onFailure { say(failureText(it, m.s)) }
                                refresh()
                            }
                        },
                        onLong = { if (!view.id.startsWith("local-")) menuKey = view.id },
                        onQuote = { view.quoteId?.let { goTo(it) } },
                        onToggle = ReactionToggleHandler(scope, thread, view, m, toaster, tickState),
                        onReactors = { reactorsKey = view.id },
                        onCancelFile = FileCancelHandler(thread, view, tickState),
                        onOpenOnce = { openOnce(guard, scope, thread, tickState, toaster, m, viewingState, view.id) },
                        onPhoto = { files, index -> viewingMedia = Triple(view.id, files, index) },
                        onVideo = { playingVideo = it },
                        onReply = { reply = view },
                        cardModifier = Modifier.onGloballyPositioned { bounds[view.id] = it.boundsInWindow() },
                        onRetry = {
                            scope.launch {
                                thread.retry(view.id)?.let { say(it) }
                                refresh()
                            }
                        },
                        onDiscard = { pendingDiscardKey = view.id },
                    )
                } ?: Text(
                    row.label,
                    Modifier.fillMaxWidth().padding(vertical = T.s2),
                    color = if (row.kind == RowKind.Unread) Ink.accent else Ink.quiet,
                    textAlign = TextAlign.Center,
                    style = TypeScale.caption,
                )
            }
        }
    }
    menuKey?.let { key ->
        val message = remember(key, tick) { thread.rows().firstOrNull { it.key == key }?.message }
        // Re-read on tick so the menu preview matches the current thread design.
        val design = remember(tick) { thread.design }
        // The message lookup reruns on tick, so a message deleted while the menu is open ends up
        // here.
        if (message == null) {
            // The message is gone; drop the menu.
            LaunchedEffect(key) { menuKey = null }
        } else {
            // The menu is anchored at the bubble's recorded bounds, or at Rect.Zero if none were
            // recorded. An emoji picked here reacts to this single message, and other actions go
            // through act with a one-key list.
            MessageMenuPopup(
                m,
                thread,
                key,
                bounds[key] ?: Rect.Zero,
                canSave,
                { BubbleCard(m, message, design) },
                { emoji ->
                    scope.launch {
                        runCatching { thread.react(key, emoji) }.onFailure { say(failureText(it, m.s)) }
                        refresh()
                    }
                },
                { act(it, listOf(key)) },
                { menuKey = null },
            )
        }
    }
    CoachHost(coach)
    // Confirming discards synchronously on the UI thread and refreshes; cancelling clears the key.
    pendingDiscardKey?.let { key ->
        ConfirmDialog(
            m.line(K.chatDiscardTitle),
            m.line(K.chatDiscardBody),
            m.line(K.chatDiscardConfirm),
            m.line(K.cancel),
            true,
            {
                thread.discard(key)
                refresh()
            },
            { pendingDiscardKey = null },
        )
    }
    if (pickingReaction) {
        ReactionPickerSheet(
            m,
            { emoji ->
                pickingReaction = false
                // The selection is captured before it is cleared, so the coroutine reacts to what
                // was selected when the emoji was picked.
                val keys = selected
                selected = emptyList()
                scope.launch {
                    // Each key's failure is toasted on its own and the remaining keys are still
                    // tried; there is a single refresh at the end.
                    keys.forEach { key ->
                        runCatching { thread.react(key, emoji) }.onFailure { say(failureText(it, m.s)) }
                    }
                    refresh()
                }
            },
            { pickingReaction = false },
        )
    }
    HeartBurst(burst)
    // Confirming clears guardBack before calling back, which also disables the BackHandler.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = {
                Button(onClick = {
                    confirmLeave = false
                    guardBack = false
                    back()
                }) { Text(m.line(K.chatLeaveConfirm)) }
            },
            dismissButton = { Button(onClick = { confirmLeave = false }) { Text(m.line(K.cancel)) } },
            title = { Text(m.line(K.chatLeaveTitle)) },
            text = { Text(m.line(K.chatLeaveBody)) },
        )
    }
    // The total passed to the sheet is read from the thread when the sheet is composed.
    reactorsKey?.let { key ->
        ReactorsSheet(m, conversationId, key, thread.reactionTotal(key)) { reactorsKey = null }
    }
    deleteKey?.let { (keys, forAll) ->
        DeleteSheet(
            m,
            thread,
            keys,
            forAll,
            settings?.deleteWindowHours,
            { target ->
                deleteKey = null
                // The selection is cleared as soon as a delete target is chosen, before the delete
                // call finishes.
                selected = emptyList()
                scope.launch {
                    runCatching { thread.delete(keys, target) }.onFailure { say(failureText(it, m.s)) }
                    refresh()
                }
            },
            { deleteKey = null },
        )
    }
    forwardKey?.let { keys ->
        ForwardSheet(
            m,
            keys,
            { outcome ->
                forwardKey = null
                // A forward outcome only produces a toast; this thread is not refreshed.
                say(outcome.toast)
            },
            { forwardKey = null },
        )
    }
    reminderKey?.let { key ->
        ReminderSheet(
            m,
            { at ->
                reminderKey = null
                // The sheet is closed before the reminder call, so a failure surfaces only as a
                // toast.
                scope.launch {
                    runCatching { thread.remind(key, at) }.onFailure { say(failureText(it, m.s)) }
                    refresh()
                }
            },
            { reminderKey = null },
        )
    }
    translateKey?.let { key ->
        TranslateSheet(m, conversationId, key) { translateKey = null }
    }
    seenByKey?.let { key ->
        SeenBySheet(m, thread, key) { seenByKey = null }
    }
    if (pinnedSheet) {
        // Tapping a pin scrolls to its messageId through goTo; only the sheet's dismiss callback
        // clears pinnedSheet.
        PinnedListSheet(m, thread.pins, { goTo(it.messageId) }, { pinnedSheet = false })
    }
    unpinKey?.let { key ->
        AlertDialog(
            onDismissRequest = { unpinKey = null },
            confirmButton = {
                TextButton(onClick = {
                    unpinKey = null
                    scope.launch {
                        // The dialog is closed first, and the unpin then runs in the background.
                        runCatching { thread.unpin(key) }.onFailure { say(failureText(it, m.s)) }
                        refresh()
                    }
                }) {
                    // Drawn in Ink.bad to mark the destructive choice.
                    Text(m.line(K.messageUnpin), color = Ink.bad)
                }
            },
            dismissButton = { TextButton(onClick = { unpinKey = null }) { Text(m.line(K.cancel)) } },
            title = { Text(m.line(K.chatUnpinTitle)) },
            text = { Text(m.line(K.chatUnpinBody)) },
        )
    }
    reportKey?.let { key ->
        ReportSheet(m, key, null) { reportKey = null }
    }
    if (designing) {
        DesignSheet(m, thread.design) { picked ->
            designing = false
            picked?.let { scope.launch { runCatching { applyAppearance(toaster, m, conversationId, it, tickState) } } }
        }
    }
    if (mediaSheet) {
        AttachSheet(m, attachers) { mediaSheet = false }
    }
    viewingMedia?.let { (key, files, index) ->
        MediaViewer(
            m,
            files,
            index,
            { mediaIndex ->
                // Reply to the shown item of this message.
                reply = thread.rows().firstOrNull { it.key == key }?.message
                // Stored on the thread alongside reply; reply becomes null if the message has left
                // the rows.
                thread.replyMediaIndex = mediaIndex
            },
        ) { viewingMedia = null }
    }
    playingVideo?.let { fileId ->
        // The message that carries this video, if it is still in the thread.
        val key = remember(fileId, tick) {
            // Finds the row whose attachments include this file. This reruns on tick, so if the
            // message is removed, key becomes null and the heart and forward actions are withheld.
            thread.rows().firstOrNull { row ->
                row.message?.attachments?.any { it.fileId == fileId } == true
            }?.key
        }
        val onHeart: (() -> Unit)? = if (key == null) null else {
            {
                // The burst effect plays at once, before the like call returns.
                burst++
                scope.launch {
                    runCatching { thread.like(key) }.onFailure { say(failureText(it, m.s)) }
                    refresh()
                }
            }
        }
        val onForward: (() -> Unit)? = if (key == null) null else {
            { forwardKey = listOf(key) }
        }
        VideoViewer(m, fileId, onHeart, onForward) { playingVideo = null }
    }
    viewing?.let { (id, opened) ->
        ViewOnceViewer(
            m,
            opened,
            { value ->
                scope.launch {
                    // Whatever value the viewer reports is passed to markViewed for this message
                    // id.
                    runCatching { thread.markViewed(id, value) }.onFailure { say(failureText(it, m.s)) }
                    refresh()
                }
            },
            {
                // The capture guard is released before the viewer state is cleared.
                guard.end()
                viewing = null
            },
        )
    }
}

/**
 * Resolves a colour from the active theme: the [light] ARGB value in the light
 * palette, [dark] in the dark one.
 */
@Composable
fun designColor(
    light: Long,
    dark: Long,
): Color = Color(if (Ink.dark) dark else light)

// ───────── presence line ────────────────────────────────────────────────────────

@Composable
private fun Presence(line: PresenceLine) {
    // Everything sits on one vertically centred row, and the text is held to a single line.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot and its trailing spacer are drawn only when line.dot is set, so without it the
        // text starts flush left.
        if (line.dot) {
            Box(Modifier.size(T.s2).clip(CircleShape).background(Ink.good))
            Spacer(Modifier.width(T.s2))
        }
        // A live line gets an ellipsis and the accent colour, so words "typing" with live true
        // shows "typing…", while a non-live line keeps its words as they are in the quiet colour.
        Text(
            (line.words + if (line.live) "…" else ""),
            color = if (line.live) Ink.accent else Ink.quiet,
            maxLines = 1,
            style = TypeScale.caption,
        )
    }
}
