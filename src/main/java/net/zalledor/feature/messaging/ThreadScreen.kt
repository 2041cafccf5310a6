/*
 * Renders one conversation as a scrolling list of message bubbles and sends every per-message
 * action to a sheet, a dialog or a background call on a ChatThread. The thread is loaded once per
 * conversation id and then kept live while the screen is resumed. After every mutation or change
 * event the integer tick is bumped, and the remembered snapshots of rows, presence and design are
 * keyed on it, so they are re-read. Each sheet is driven by a nullable key state: setting the key
 * shows the sheet, and its dismiss callback clears the key. Failures from thread calls are caught
 * and shown as plain toasts instead of being thrown. The composer sits in the bottom bar, and a
 * selection's bar in its place; the menu's and the selection's actions go to threadScreenAct. The
 * draft comes back with the thread and is kept when the screen goes, and ThreadPollLoop brings
 * in the other side's messages while the screen shows. The pins stand in a bar above the list, on
 * the ground the chat's design paints, and the coach tours point at what the screen draws.
 */
package net.zalledor.feature.messaging

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.design.BarIcon
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.DELETE_UNDO_SECONDS
import net.zalledor.shared.messaging.MessageAction
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MessagingSettings
import net.zalledor.shared.messaging.OutgoingFile
import net.zalledor.shared.messaging.PresenceLine
import net.zalledor.shared.messaging.RowKind
import net.zalledor.shared.messaging.ThreadRow
import net.zalledor.shared.messaging.ViewOnceOpen
import net.zalledor.shared.messaging.actionLabel
import net.zalledor.shared.messaging.admit
import net.zalledor.shared.messaging.deletedToast
import net.zalledor.shared.messaging.forwardTooMany
import net.zalledor.shared.messaging.isDestructive
import net.zalledor.shared.messaging.overCount
import net.zalledor.shared.messaging.refusalText
import net.zalledor.shared.messaging.selectionActions
import net.zalledor.shared.messaging.viewOnceAllowed
import net.zalledor.shared.messaging.viewOnceToggleText
import net.zalledor.shared.store.CoachTours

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
    val draftState = remember { mutableStateOf("") }
    var draft by draftState
    val stagedState = remember { mutableStateOf(emptyList<OutgoingFile>()) }
    var staged by stagedState
    val replyState = remember { mutableStateOf<BubbleView?>(null) }
    var reply by replyState
    // Only ever incremented, so each heart tap gives HeartBurst a new value to react to.
    var burst by remember { mutableIntStateOf(0) }        // heart effect
    val haptics = LocalHapticFeedback.current
    val editingState = remember { mutableStateOf<String?>(null) }
    var editing by editingState
    val editTextState = remember { mutableStateOf("") }
    var editText by editTextState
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
    val reportKeyState = remember { mutableStateOf<String?>(null) }
    var reportKey by reportKeyState
    var reactorsKey by remember { mutableStateOf<String?>(null) }
    // Pairs the target keys with the flag that DeleteSheet receives as its selection flag; the
    // handler sets it when several are deleted or a selection stands.
    val deleteKeyState = remember { mutableStateOf<Pair<List<String>, Boolean>?>(null) }
    var deleteKey by deleteKeyState
    val forwardKeyState = remember { mutableStateOf<List<String>?>(null) }
    var forwardKey by forwardKeyState
    val reminderKeyState = remember { mutableStateOf<String?>(null) }
    var reminderKey by reminderKeyState
    val translateKeyState = remember { mutableStateOf<String?>(null) }
    var translateKey by translateKeyState
    val seenByKeyState = remember { mutableStateOf<String?>(null) }
    var seenByKey by seenByKeyState
    val pickingReactionState = remember { mutableStateOf(false) }
    var pickingReaction by pickingReactionState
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
    // The menu's and the selection bar's actions go to the first commit's handler.
    val handle: (MessageAction, List<String>) -> Unit = { action, keys ->
        threadScreenAct(
            clipboard, thread, m, saveRequest, scope, pickingReactionState, replyState, selectedState, toaster, context,
            placePicker, draftState, editTextState, editingState, stagedState, tickState, forwardKeyState, seenByKeyState,
            reminderKeyState, translateKeyState, reportKeyState, deleteKeyState, action, keys,
        )
    }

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
        scope.launch { showCoachHints(thread.rows().firstOrNull { it.message != null }, photoRow(thread.rows()), coach, thread.pins, taught, selectedState, ltr, recordingVoice) }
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
    // Picked files are admitted onto the staged ones under the chat's limits; a refusal is told.
    val attachers = rememberAttachers { picked ->
        onFilesPicked(m, stagedState, settingsState, toaster, picked)
    }
    // Re-read only when tick changes, not on every recomposition.
    val presence = remember(tick) { thread.presence() }

    // Send takes the draft, the staged files and the reply (or saves the edit under way, and the
    // draft kept before it comes back), empties the composer at once and tells a failure once the
    // thread answers.
    fun sendDraft() {
        val text = draft
        val files = staged
        val to = reply?.id
        val edit = editing
        val once = viewOnce && viewOnceAllowed(thread.group, files.size)
        viewOnce = false
        draft = if (edit != null) editText else ""
        editText = ""
        staged = emptyList()
        reply = null
        editing = null
        scope.launch {
            runCatching { thread.stopActivity() }
            (if (edit != null) thread.edit(edit, text) else thread.send(text, files, to, once))?.let { say(it) }
            refresh()
            listState.animateScrollToItem(0)
        }
    }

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
            // The search and info icons, and the appearance, are hidden while selecting.
            threadScreenTopActions(coach, selectedState, m, open, conversationId)
            if (selected.isEmpty()) {
                TextButton(onClick = { designing = true }) { Text(m.line(K.chatDesignTitle)) }
            }
        },
        subtitle,
        true,
        bottomBar = {
            // Typing is told as the draft changes; a failed send stays for retry or discard. While
            // messages are selected, the bar of what all of them allow stands in the composer's place.
            if (selected.isNotEmpty()) FlowRow(Modifier.fillMaxWidth().padding(T.s2)) {
                SelectionBarActions(selectionActions(selected.mapNotNull(thread::message), canSave), { handle(it, selected) }, m)
            } else Column {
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
                    ::sendDraft,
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
                    // The staged preview's send: its caption goes with the files.
                    onSendNow = { draft = it; sendDraft() },
                )
            }
        },
    ) { padding ->
        val rows = remember(tick) { thread.rows() }
        // The coach tours point at the newest message and the newest photo.
        val hint = rows.firstOrNull { it.message != null }?.key
        val photo = photoRow(rows)
        // The chat's design paints the ground; its pins stand in a bar above the messages: a tap
        // jumps to the one shown and moves on to the next, a hold lists them, unpinning asks first.
        Column(Modifier.padding(padding).fillMaxSize().background(designColor(thread.design.ground, thread.design.groundDark))) {
            if (thread.pins.isNotEmpty()) Box(Modifier.coachTarget(coach.targets, CoachTours.PIN_BAR)) {
                PinnedBar(m, thread.pins, pinIndex, {
                    pinIndex++
                    goTo(scope, thread, listState, toaster, tickState, highlightState, it.messageId)
                }, { pinnedSheet = true }, { unpinKey = it.messageId })
            }
            // Items are keyed by row key so each bubble stays bound to its message when rows change;
            // the list runs newest first from the bottom, and a row without a message is a day or the
            // unread marker, shown by its label.
            LazyColumn(Modifier.weight(1f), state = listState, reverseLayout = true) {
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
                            cardModifier = Modifier.onGloballyPositioned { bounds[view.id] = it.boundsInWindow() }
                                .coachTarget(coach.targets.takeIf { view.id == hint }, CoachTours.HINT_BUBBLE)
                                .coachTarget(coach.targets.takeIf { view.id == photo }, CoachTours.PHOTO),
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
            // through the handler with a one-key list. The menu's tour points at the message in it,
            // in the menu's own window, as the attach sheet's does.
            MessageMenuPopup(
                m,
                thread,
                key,
                bounds[key] ?: Rect.Zero,
                canSave,
                {
                    val menuCoach = remember { CoachRunner(m) }
                    LaunchedEffect(Unit) { delay(400); menuCoach.offer(menuCoach.tours.messageMenu()) }
                    Box(Modifier.coachTarget(menuCoach.targets, CoachTours.MENU_CARD)) { BubbleCard(m, message, design) }
                    CoachHost(menuCoach)
                },
                { emoji ->
                    scope.launch {
                        runCatching { thread.react(key, emoji) }.onFailure { say(failureText(it, m.s)) }
                        refresh()
                    }
                },
                { handle(it, listOf(key)) },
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
                    runCatching { thread.delete(keys, target) }.onFailure { say(failureText(it, m.s)) }.onSuccess {
                        // What could not be erased for everyone is told; else the delete can be
                        // undone for DELETE_UNDO_SECONDS.
                        val at = System.currentTimeMillis()
                        thread.takeDeleteFailure()?.let { say(it) } ?: toaster.show(m.deletedToast(keys.size), m.line(K.chatUndo)) {
                            if (System.currentTimeMillis() - at <= DELETE_UNDO_SECONDS * 1000L) scope.launch {
                                runCatching { thread.undoDelete(keys, target) }.onFailure { say(failureText(it, m.s)) }
                                refresh()
                            }
                        }
                    }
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
                // The sheet is closed before the reminder call, whose result (set or failed) is
                // told as a toast.
                scope.launch {
                    say(thread.remind(key, at))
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
            { i ->
                // Saves the shown photo to the phone.
                thread.rows().firstOrNull { it.key == key }?.message?.attachments?.firstOrNull { it.fileId == files[i] }
                    ?.let { scope.launch { saveAttachment(m, it, context, toaster) } }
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

/** The key of the newest message with a photo, where the photo tour points. */
private fun photoRow(rows: List<ThreadRow>): String? =
    rows.firstOrNull { r -> r.message?.attachments?.any { it.kind == "image" } == true }?.key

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

/*
 * Carries out a chat thread's message menu actions and draws the thread's top-bar icons.
 * threadScreenAct maps one MessageAction and a list of message keys onto state holders owned by
 * the caller: the selection, the draft, the reply target, the attachments and the keys that open
 * dialogs. Slower work runs in coroutines on the given scope, which show their result through the
 * toaster and then bump tick. The top-bar search and info icons are registered as coach targets
 * and are shown only while no message is selected.
 */

// Выполняет действие меню над выбранными сообщениями ветки.
private fun threadScreenAct(
    cb: ClipboardManager, thread: ChatThread, m: Messaging, ask: (() -> Unit) -> Unit,
    scope: CoroutineScope, reactOpen: MutableState<Boolean>, replyTo: MutableState<BubbleView?>,
    selected: MutableState<List<String>>, toaster: Toaster, ctx: Context,
    pickFile: suspend (String, String) -> Uri?, draft: MutableState<String>,
    savedDraft: MutableState<String>, editing: MutableState<String?>,
    attachments: MutableState<List<OutgoingFile>>, tick: MutableIntState,
    forwardKeys: MutableState<List<String>?>, infoKey: MutableState<String?>,
    remindKey: MutableState<String?>, translateKey: MutableState<String?>,
    reportKey: MutableState<String?>, deleteKeys: MutableState<Pair<List<String>, Boolean>?>,
    action: MessageAction, keys: List<String>,
) {
    // This is null for zero keys and also for more than one key, so single-message actions do
    // nothing on a multi-selection. Info, Remind, Translate and Report store null in that case.
    val lastKey = keys.singleOrNull()
    when (action) {
        MessageAction.React -> {
            selected.value = keys; reactOpen.value = true
        }
        MessageAction.Reply -> if (lastKey != null) {
            thread.replyMediaIndex = null
            // If no row has this key, the reply target becomes null.
            replyTo.value = thread.rows().firstOrNull { it.key == lastKey }?.message
        }
        MessageAction.Copy -> {
            // The whole selection is copied as a single text before the selection is cleared.
            cb.setText(AnnotatedString(thread.copyText(keys)))
            selected.value = emptyList()
            say(toaster, m.line(K.chatTextCopied))
        }
        MessageAction.Save -> {
            selected.value = emptyList()
            // The save coroutine starts only if ask invokes the block it is given. The selection
            // has already been cleared either way.
            ask { scope.launch { ThreadMediaSaver(ctx, m, keys, pickFile, thread, toaster).run() } }
        }
        MessageAction.Edit -> if (lastKey != null) {
            savedDraft.value = draft.value
            editing.value = lastKey
            replyTo.value = null
            attachments.value = emptyList()
            draft.value = thread.bodyOf(lastKey)
        }
        MessageAction.Star, MessageAction.Unstar -> {
            selected.value = emptyList()
            val on = action == MessageAction.Star
            // Refreshing inside the coroutine means tick changes only after starAll has finished.
            scope.launch { say(toaster, thread.starAll(keys, on)); refresh(tick) }
        }
        MessageAction.Pin -> {
            selected.value = emptyList(); if (lastKey != null) pin(scope, thread, toaster, tick, lastKey, true)
        }
        MessageAction.Unpin -> {
            selected.value = emptyList(); if (lastKey != null) pin(scope, thread, toaster, tick, lastKey, false)
        }
        MessageAction.Forward -> {
            // Forwarding allows at most 20 messages: 20 passes, 21 only shows a toast and keeps
            // the selection.
            if (keys.size > 20) say(toaster, m.forwardTooMany())
            else {
                selected.value = emptyList()
                forwardKeys.value = keys
            }
        }
        MessageAction.Info -> infoKey.value = lastKey
        MessageAction.Remind -> {
            selected.value = emptyList(); remindKey.value = lastKey
        }
        MessageAction.CancelRemind -> {
            selected.value = emptyList()
            if (lastKey != null) scope.launch {
                say(toaster, thread.cancelReminder(lastKey))
                refresh(tick)
            }
        }
        MessageAction.Translate -> {
            selected.value = emptyList(); translateKey.value = lastKey
        }
        MessageAction.Report -> reportKey.value = lastKey
        MessageAction.Select -> selected.value = listOfNotNull(lastKey)
        // The flag is true when several keys are deleted or a selection exists. For example,
        // deleting one message with no selection gives (["k"], false).
        MessageAction.Delete -> deleteKeys.value = keys to (keys.size > 1 || selected.value.isNotEmpty())
    }
}

/** Поиск и инфо в верхней панели; при выделении сообщений скрыты. */
@Composable
private fun RowScope.threadScreenTopActions(
    runner: CoachRunner, selected: MutableState<List<String>>, m: Messaging,
    navigate: (String) -> Unit, threadId: String,
) {
    // While any message is selected, this row adds no icons at all.
    if (selected.value.isEmpty()) {
        Box(Modifier.coachTarget(runner.targets, "thread.search")) {
            // The route is built from threadId, for example "/messages/" + id + "/search".
            BarIcon(NIcons.Search, m.line(K.chatActionSearch)) { navigate("/messages/" + threadId + "/search") }
        }
        Box(Modifier.coachTarget(runner.targets, "thread.options")) {
            BarIcon(NIcons.Info, m.line(K.chatInfoOpen)) { navigate("/messages/" + threadId + "/info") }
        }
    }
}

/*
 * Thin readers and writers over Compose state holders give the thread screen one named accessor
 * per piece of UI state (the internal ones serve the action files too), and the helpers below act
 * only through them. refresh bumps an integer counter, and goTo uses it after making a message
 * reachable, then scrolls to that message's row and highlights it for a while. onFilesPicked and
 * attach both work on the staged outgoing file list, under limits taken from the optional
 * messaging settings. endEdit moves the edit's source text into the draft body and resets the
 * edit state. send is the composer's send button, and pin pins or unpins one message.
 */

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
    messaging: Messaging, files: MutableState<List<OutgoingFile>>,
    settings: MutableState<MessagingSettings?>, toaster: Toaster, picked: List<OutgoingFile>,
) {
    // admit weighs the newly picked files against those already staged and the settings, which may
    // be null.
    val admission = admit(stagedFiles(files), picked, settings(settings))
    // The staged list is replaced with the admitted result, not appended to.
    setStaged(files, admission.staged)
    // The refusal text may be null when nothing was refused, and say then shows nothing.
    say(toaster, messaging.refusalText(admission, settings(settings)))
}

// Refuses when the staged files already reach the attachment limit.
internal fun attach(
    messaging: Messaging, settings: MutableState<MessagingSettings?>,
    files: MutableState<List<OutgoingFile>>, toaster: Toaster,
    attaching: MutableState<Boolean>,
) {
    // Without loaded settings the limit is 20.
    val limit = settings(settings)?.maxAttachments ?: 20
    // Uses >= so a full list refuses too. With limit 5 and 5 files staged, 5 >= 5 shows the
    // over-count text.
    if (stagedFiles(files).size >= limit) {
        say(toaster, messaging.overCount(limit))
    } else {
        // Below the limit, the only effect is setting this flag to true. No files are staged here.
        setPinned(attaching, true)
    }
}

internal fun endEdit(
    editing: MutableState<String?>, stashed: MutableState<String?>,
    draft: MutableState<String?>,
) {
    // The edit text is cleared first. The source text is then copied into the draft body, and only
    // after that copy is it reset to an empty string, so the copy is never lost.
    setEditText(editing, null)
    // If the source text is null, the draft body becomes null as well.
    setDraftBody(draft, sourceText(stashed))
    setSourceText(stashed, "")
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

/*
 * Draws one tappable button per message action inside a flow row, each an icon stacked over a text
 * label. Destructive actions use Ink.bad for both icon and label. A tap reports the action back
 * through onAction.
 */

/**
 * As a FlowRowScope extension it can only run inside a FlowRow, where each Column becomes one item
 * that wraps when the row fills; buttons follow list order and an empty list draws nothing.
 */
@Composable
private fun FlowRowScope.SelectionBarActions(
    actions: List<MessageAction>,
    onAction: (MessageAction) -> Unit,
    messaging: Messaging,
) {
    for (action in actions) {
        // Computed once so the icon tint and the label color always agree.
        val destructive = isDestructive(action)
        // The clickable covers the whole column, and the minimum height keeps the tap target from
        // shrinking to the content's size.
        Column(
            modifier = Modifier
                .widthIn(min = T.S12 + T.S6)
                .heightIn(min = T.TapMin)
                .clickable { onAction(action) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The null description marks the icon as decorative, leaving the Text below to name
            // the action.
            Icon(
                imageVector = actionIcon(action),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (destructive) Ink.bad else Ink.primary,
            )
            Text(
                text = actionLabel(action, messaging.s),
                style = TypeScale.caption,
                color = if (destructive) Ink.bad else Ink.secondary,
            )
        }
    }
}
