/*
 * Renders one messaging thread. It loads the thread once per thread object, then shows a reversed
 * message list with a pinned bar, a selection or view-once strip, and the composer. All screen
 * state is remembered Compose state, and the `revision` counter is the one signal that re-derives
 * rows, pins, skin and shift header after any change: an action, a send or edit, older history, or
 * a retry. Every change runs on the screen's coroutine scope and bumps `revision` only after it
 * finishes, so the derived views always read the thread's updated content.
 */
package net.zalledor.feature.messaging

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.clearBar
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.MessageAction
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MessagingSettings
import net.zalledor.shared.messaging.RowKind
import net.zalledor.shared.messaging.StagedFile
import net.zalledor.shared.messaging.viewOnceAllowed

@Composable
internal fun ThreadScreen(
    messaging: Messaging,
    context: Context,
    db: DB,
    threadId: String,
    onBack: () -> Unit,
    onOpenSubscribe: () -> Unit,
) {
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val runner = remember { CoachRunner() }
    // Keyed on `threadId`, so a different id yields a new thread object, which also restarts the
    // load effect keyed on `thread`.
    val thread = remember(threadId) { messaging.thread(threadId) }

    var threadState by remember { mutableStateOf<Load<Unit>>(Load.Loading) }
    // Bumped whenever the thread's content changes, so the derived views below are re-read.
    var revision by remember { mutableIntStateOf(0) }
    // Ids of messages in multi-select. While this is non-empty, the pinned bar is hidden and the
    // bottom area shows the selection bar instead.
    var selected by remember { mutableStateOf(emptyList<String>()) }
    // Which pin the pinned bar shows. Each tap on the bar advances it modulo the pin count.
    var pinIndex by remember { mutableIntStateOf(0) }
    var highlighted by remember { mutableStateOf<String?>(null) }
    var showPinsSheet by remember { mutableStateOf(false) }
    var jumpToId by remember { mutableStateOf<String?>(null) }
    var coachAnchor by remember { mutableStateOf<String?>(null) }
    var coachReady by remember { mutableStateOf(false) }
    var replyingTo by remember { mutableStateOf<BubbleView?>(null) }
    var loadingOlder by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    var draftBeforeEdit by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<BubbleView?>(null) }
    var staged by remember { mutableStateOf(emptyList<StagedFile>()) }
    var viewOnce by remember { mutableStateOf(false) }
    var settings by remember { mutableStateOf<MessagingSettings?>(null) }
    var showAttachPicker by remember { mutableStateOf(false) }

    // `threadState` takes whatever `load()` returns, and only after that are settings fetched.
    // Until then `settings` is null and the composer gets a null body-length limit.
    LaunchedEffect(thread) {
        threadState = Load.Loading
        selected = emptyList()
        pinIndex = 0
        replyingTo = null
        editing = null
        draft = ""
        staged = emptyList()
        viewOnce = false
        threadState = thread.load()
        settings = messaging.settings()
        revision++
    }

    // Selection is cleared before the action runs, so the bar goes away at once. `revision` is
    // bumped only after `perform` returns.
    fun act(action: MessageAction, ids: List<String>) {
        selected = emptyList()
        scope.launch {
            thread.perform(action, ids)
            revision++
        }
    }

    // Puts back the draft held in `draftBeforeEdit` and leaves edit mode.
    fun cancelEdit() {
        editing = null
        draft = draftBeforeEdit
    }

    fun openAttachPicker() {
        showAttachPicker = true
    }

    // Draft, files, reply target and edit target are copied into locals before the state is
    // cleared, so the coroutine sends what was on screen at tap time. When an edit is pending,
    // only the text is used and it replaces that message. Otherwise files, reply and the view-once
    // flag go with a new message.
    fun send() {
        val text = draft
        val files = staged
        val reply = replyingTo
        val edit = editing
        val once = viewOnce
        draft = ""
        staged = emptyList()
        replyingTo = null
        editing = null
        viewOnce = false
        scope.launch {
            runCatching {
                if (edit != null) thread.edit(edit, text) else thread.send(text, files, reply, once)
            }.onFailure {
                draft = text
                staged = files
                replyingTo = reply
                editing = edit
                viewOnce = once
            }.onSuccess {
                // With `reverseLayout`, item 0 is the newest row at the bottom, so this scrolls to
                // the message just sent. Success is the only path that bumps or scrolls.
                revision++
                listState.animateScrollToItem(0)
            }
        }
    }

    Scaffold(
        topBar = {
            AppBar(title = thread.title, onBack = onBack)
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().clearBar(),
            verticalArrangement = Arrangement.Top,
        ) {
            // Binding the state to `tdata` gives a smart cast for the `Failed` branch below.
            when (val tdata = threadState) {
                is Load.Ready -> {
                    // These reads are cached until `revision` changes, so recompositions from
                    // typing or selection do not re-query the thread.
                    val rows = remember(revision) { thread.rows() }
                    val pins = remember(revision) { thread.pins }
                    // The room's chosen skin.
                    val skin = remember(revision) { thread.design }
                    val shift = remember(revision) { thread.shiftHeader() }
                    // The shift header card appears only when the thread returns one.
                    shift?.let { ShiftHeaderCard(it) }

                    // The pinned bar is hidden while multi-select owns the top.
                    if (pins.isNotEmpty() && selected.isEmpty()) {
                        // Registers the pinned bar with the runner's targets under the key
                        // "thread.pins".
                        Box(Modifier.coachTarget(runner.targets, "thread.pins")) {
                            PinnedBar(
                                messaging,
                                pins,
                                pinIndex,
                                { pin ->
                                    pinIndex = (pinIndex + 1) % pins.size
                                    // The index advances before the lookup, so with 3 pins and
                                    // `pinIndex` at 2 a tap moves it to 0. If the pinned message
                                    // is not among the loaded rows (`index` is -1), nothing is
                                    // highlighted or scrolled, but the index still moves.
                                    val index = rows.indexOfFirst { it.key == pin.messageId }
                                    if (index >= 0) {
                                        highlighted = pin.messageId
                                        scope.launch { listState.animateScrollToItem(index) }
                                    }
                                },
                                { showPinsSheet = true },
                                { jumpToId = it.messageId },
                            )
                        }
                    }

                    // Newest real message sent by a person (not a local echo or a system line).
                    val newest = rows.firstOrNull {
                        // `system == false` also rejects rows whose `message` is null, because
                        // `null == false` is false in Kotlin.
                        it.kind == RowKind.Message && !it.key.startsWith("local-") && it.message?.system == false
                    }
                    // First row that carries an uploaded image.
                    val firstImageKey = rows.firstOrNull { row ->
                        row.message?.attachments?.any { it.kind == "image" && it.fileId.isNotEmpty() } == true
                    }?.key
                    val ltr = LocalLayoutDirection.current == LayoutDirection.Ltr
                    // Keyed on emptiness rather than on `revision`, so it runs when the list first
                    // gains rows (or empties), not on every change. The anchor prefers the newest
                    // person-sent message and falls back to the first uploaded image. Readiness
                    // stays false while something is selected or no anchor exists.
                    LaunchedEffect(rows.isNotEmpty()) {
                        coachAnchor = newest?.key ?: firstImageKey
                        coachReady = selected.isEmpty() && coachAnchor != null
                    }

                    // With no rows, the empty state takes the remaining height through `weight`,
                    // and the list is not built.
                    if (rows.isEmpty()) {
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            EmptyState(
                                messaging.line(K.conversationEmpty),
                                messaging.line(K.conversationEmptyBody),
                                icon = NIcons.mail,
                            )
                        }
                    } else {
                        // The reversed layout draws item 0 at the bottom and later items above it.
                        // The background is painted only for painted skins, using `designColor` on
                        // the skin's two ground values.
                        LazyColumn(
                        Modifier.weight(1f).then(
                            if (skin.painted) Modifier.background(designColor(skin.ground, skin.groundDark))
                            else Modifier
                        ),
                        state = listState,
                        contentPadding = PaddingValues(T.s4, T.s3),
                        reverseLayout = true,
                        verticalArrangement = Arrangement.spacedBy(T.s2),
                    ) {
                        // Stable keys keep each item's position and state attached to its message
                        // as rows change between revisions.
                        items(rows, key = { it.key }) { row -> renderRow(row) }

                        // Loading older history, sits at the very top of the reversed list.
                        if (thread.hasOlder) {
                            // Emitted after all rows, so in the reversed list this button sits
                            // above the oldest message.
                            item {
                                TextButton(
                                    onClick = {
                                        if (!loadingOlder) {
                                            loadingOlder = true
                                            scope.launch {
                                                runCatching { thread.loadOlder() }
                                                    .onSuccess { revision++ }
                                                loadingOlder = false
                                            }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text(messaging.line(K.messagesOlder), style = TypeScale.label)
                                }
                            }
                        }
                    }
                    }

                    if (selected.isNotEmpty()) {
                        // The available actions depend on the current selection and `canSave`, and
                        // the chosen action is applied to the same `selected` list.
                        val actions = thread.selectionFor(selected, canSave)
                        SelectionBar(messaging, actions) { act(it, selected) }
                    } else if (thread.closedLine != null) {
                        // A closed conversation says so where the composer's controls would be.
                        Text(
                            text = thread.closedLine!!,
                            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                                .padding(vertical = T.s4, horizontal = T.s5),
                            color = Ink.secondary,
                            style = TypeScale.body,
                            textAlign = TextAlign.Center,
                        )
                    } else if (editing == null && viewOnceAllowed(thread.isGroup, staged.size) && thread.blockedLine == null) {
                        // The view-once chip is shown only when not editing, when
                        // `viewOnceAllowed` accepts the group flag and the staged count, and when
                        // the thread has no blocked line.
                        Row(
                            Modifier.fillMaxWidth()
                                .background(MaterialTheme.colorScheme.surface)
                                .padding(start = T.s3, top = T.s2),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Tapping the chip flips the flag that `send` passes along with a new
                            // message.
                            ViewOnceChip(messaging, viewOnce) {
                                viewOnce = !viewOnce
                            }
                        }
                    }

                    // The composer is laid out in every ready state, below whichever strip was
                    // chosen above. Staging a second file turns view-once off, so the flag never
                    // rides with more than one attachment.
                    Composer(
                        messaging,
                        thread,
                        draft,
                        { text ->
                            draft = text
                            // Each change to the text launches its own save, with no debounce. The
                            // local draft updates right away either way.
                            scope.launch { thread.saveDraft(text) }
                        },
                        staged,
                        { next ->
                            staged = next
                            // View-once applies to a single attachment only.
                            if (next.size > 1) viewOnce = false
                        },
                        replyingTo,
                        { replyingTo = null },
                        editing != null,
                        ::cancelEdit,
                        ::openAttachPicker,
                        ::send,
                        coachReady,
                        {},
                        runner.targets,
                        settings?.maxBodyLength,
                    )
                }
                is Load.Failed -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Retry shows the skeleton again by setting `Loading` first, then stores the
                    // new result. The `revision` bump forces the ready branch's cached reads to be
                    // taken afresh.
                    Failed(tdata, messaging, {
                        scope.launch {
                            threadState = Load.Loading
                            threadState = thread.load()
                            revision++
                        }
                    })
                }
                // A fixed skeleton fills the remaining height until the load settles.
                Load.Loading -> Box(Modifier.weight(1f).padding(T.gutter), contentAlignment = Alignment.TopStart) {
                    LoadingSkeleton(6, 48)
                }
            }
        }
    }
}
