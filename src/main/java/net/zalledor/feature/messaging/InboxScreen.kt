/*
 * The conversation list (/inbox, /messages, and the manager's /m/messages). Its panes are the
 * chats, the requests (whose content the caller hands in, when the role has one) and the
 * archived chats, each chip with its unread count. A tap opens a chat; a long press starts a
 * selection, and the bar under it offers the bulk actions that would change something: each is
 * shown at once (applyLocal), then sent (apply), with an undo, and the list reloads after. Mute
 * asks for how long first; pinning past the cap is refused with the cap's text. The new-message
 * sheet lists the colleagues to start a direct chat with. The list reloads every poll interval.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.design.BarIcon
import net.zalledor.design.ChipRow
import net.zalledor.design.CountChip
import net.zalledor.design.EmptyState
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NField
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.PersonAvatar
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ChatAction
import net.zalledor.shared.messaging.Colleague
import net.zalledor.shared.messaging.Conversation
import net.zalledor.shared.messaging.ConversationRow
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MessagingSettings
import net.zalledor.shared.messaging.MutePreset
import net.zalledor.shared.messaging.UnreadCounts
import net.zalledor.shared.messaging.offeredActions

/** The inbox's panes as chips with their unread counts; [requests] adds the Requests pane's. */
@Composable
private fun InboxChips(m: Messaging, pane: InboxPane, onPane: (InboxPane) -> Unit, requests: Boolean, counts: UnreadCounts?) {
    ChipRow {
        Spacer(Modifier.width(T.s3))
        // The unread count is passed through as it is, so it is null until the counts load. The
        // highlight flag is true only for a positive count; for example, zero unread gives no
        // highlight.
        CountChip(m.line(K.chatTabChats), counts?.unreadConversations, (counts?.unreadConversations ?: 0) > 0, pane == InboxPane.Chats) {
            onPane(InboxPane.Chats)
        }
        if (requests) {
            // The Requests chip never carries a count and is never highlighted. It exists only
            // when the caller has a Requests pane.
            CountChip(m.line(K.inboxTabRequests), null, false, pane == InboxPane.Requests) { onPane(InboxPane.Requests) }
        }
        CountChip(m.line(K.chatTabArchived), counts?.archivedUnreadConversations, (counts?.archivedUnreadConversations ?: 0) > 0, pane == InboxPane.Archived) {
            onPane(InboxPane.Archived)
        }
    }
}

/** The inbox's chips over the head nurse's requests (HeadRequestsScreen's header), the Requests pane's chosen. */
@Composable
fun InboxChips(m: Messaging, onPane: (InboxPane) -> Unit) {
    // This overload fetches the unread counts once. A failure leaves them null, so the chips draw
    // without counts, and the Requests chip is always the one shown as chosen.
    var counts by remember { mutableStateOf<UnreadCounts?>(null) }
    LaunchedEffect(Unit) { counts = runCatching { m.unread() }.getOrNull() }
    InboxChips(m, InboxPane.Requests, onPane, true, counts)
}

/**
 * [pane] is held by the caller (a route such as `/inbox?tab=requests` sets it); [requests] is the
 * Requests pane, left out when null. [open] goes to a route.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun InboxScreen(
    m: Messaging,
    pane: InboxPane,
    onPane: (InboxPane) -> Unit,
    open: (String) -> Unit,
    requests: (@Composable () -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // Incrementing this restarts the effect below. That cancels the running poll loop and starts a
    // fresh load immediately, without waiting out the delay.
    var generation by remember { mutableIntStateOf(0) }
    // Each pane starts from Loading, so one pane never shows the rows of another.
    var state by remember(pane) { mutableStateOf<Load<List<Conversation>>>(Load.Loading) }
    var counts by remember { mutableStateOf<UnreadCounts?>(null) }
    var settings by remember { mutableStateOf<MessagingSettings?>(null) }
    // The selection is keyed on the pane, so switching panes drops it.
    var selected by remember(pane) { mutableStateOf(emptyList<String>()) }
    var muting by remember { mutableStateOf(false) }
    var starting by remember { mutableStateOf(false) }
    val archived = pane == InboxPane.Archived

    // Any change of pane or generation cancels the previous loop before a new one starts, so only
    // one loop polls at a time.
    LaunchedEffect(pane, generation) {
        // The Requests pane draws its own list; the chips still show the unread counts.
        if (pane == InboxPane.Requests) { counts = runCatching { m.unread() }.getOrNull(); return@LaunchedEffect }
        // The settings are fetched once per start of the effect. If they are null, polling falls
        // back to 15 s, the pin check gets no cap, and the default mute presets are used.
        settings = runCatching { m.settings() }.getOrNull()
        // The loop ends only when the effect is cancelled, which happens on a pane change, on a
        // generation bump, or when the screen leaves the composition.
        while (true) {
            val loaded = load(m) { m.conversations(archived) }
            // A failed reload keeps the rows on screen; only a first load shows the failure.
            if (loaded is Load.Ready || state !is Load.Ready) state = loaded
            counts = runCatching { m.unread() }.getOrNull()
            // The interval is in seconds; for example, a pollSeconds of 30 waits 30000 ms, and
            // missing settings wait 15000 ms.
            delay((settings?.pollSeconds ?: 15) * 1000L)
        }
    }

    // chosen keeps the list's order and only the selected ids still present in the rows. With a
    // selection of "a" and "z" and rows a and b, chosen is just [a].
    val rows = (state as? Load.Ready)?.value.orEmpty()
    val chosen = rows.filter { it.id in selected }

    /** Shows [action] at once, sends it, and offers its undo; the list reloads either way. */
    fun act(action: ChatAction, preset: MutePreset?) {
        val cap = settings?.pinnedMax
        // Only the chosen rows that are neither pinned nor groups count toward the cap. A refusal
        // toasts the cap (0 when unknown) and returns before anything changes, which also keeps
        // the selection.
        if (action == ChatAction.Pin && !m.pinFits(rows, chosen.count { !it.pinned && !it.isGroup }, cap)) {
            toaster.show(m.pinLimit(cap ?: 0))
            return
        }
        // The rows change on screen before the request is sent, and the selection is cleared at
        // the same moment.
        state = Load.Ready(m.applyLocal(rows, action, chosen, preset))
        selected = emptyList()
        scope.launch {
            try {
                val done = m.apply(action, chosen, preset)
                val undo = done.undo
                // The undo label is offered only when the result carries an undo. The callback
                // checks for it again before doing anything.
                toaster.show(done.toast, undo?.let { m.line(K.chatUndo) }) {
                    if (undo != null) scope.launch {
                        // The undo goes only to the chosen rows the server reported as changed. A
                        // failed undo is ignored, and the list reloads either way.
                        runCatching { m.apply(undo, chosen.filter { it.id in done.changed }, preset) }
                        generation++
                    }
                }
            } catch (e: java.util.concurrent.CancellationException) {
                throw e
            } catch (e: Throwable) {
                toaster.show(failureText(e, m.s))
            }
            // This reload replaces the optimistic rows with the server's rows, after a success or
            // a failure.
            generation++
        }
    }

    // While rows are selected, the title shows their count and the back action clears the
    // selection instead of leaving the screen.
    NScreen(
        if (selected.isEmpty()) m.line(K.messagesTitle) else m.selectedCount(selected.size),
        if (selected.isEmpty()) null else { { selected = emptyList() } },
        m.line(K.chatSelectionCancel),
        {
            // The bar icons show only when nothing is selected, and the new-message icon also
            // needs m.canStart.
            if (selected.isEmpty()) {
                BarIcon(NIcons.star, m.line(K.chatStarredTitle)) { open("/messages/starred") }
                if (m.canStart) BarIcon(NIcons.add, m.line(K.messagesNew)) { starting = true }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            InboxChips(m, pane, onPane, requests != null, counts)
            if (selected.isNotEmpty()) {
                ChipRow {
                    // The actions offered depend on the chosen rows. Mute opens the preset sheet
                    // first, and every other action runs at once.
                    offeredActions(chosen).forEach { action ->
                        TextButton(onClick = { if (action == ChatAction.Mute) muting = true else act(action, null) }) {
                            Text(m.actionLabel(action), style = TypeScale.label)
                        }
                    }
                }
            }
            when {
                // The Requests pane draws the caller's content in place of the conversation list.
                pane == InboxPane.Requests && requests != null -> requests()
                else -> when (val st = state) {
                    Load.Loading -> Box(Modifier.padding(T.gutter)) { LoadingSkeleton(4, 78) }
                    is Load.Failed -> Failed(st, m) { generation++ }
                    is Load.Ready -> if (st.value.isEmpty()) {
                        // The archived pane and the other panes each have their own empty text.
                        if (archived) EmptyState(m.line(K.chatArchivedEmpty), m.line(K.chatArchivedEmptyBody), icon = NIcons.mail)
                        else EmptyState(m.line(K.messagesEmpty), m.line(K.messagesEmptyBody), icon = NIcons.mail)
                    } else {
                        LazyColumn(Modifier.fillMaxSize()) {
                            items(st.value, key = { it.id }) { c ->
                                val id = c.id
                                // With nothing selected, a tap opens the chat. Once a selection
                                // exists, a tap toggles the row, and a long press only adds it, so
                                // a long press on an already selected row changes nothing.
                                ConversationLine(
                                    m, m.row(c), id in selected,
                                    Modifier.combinedClickable(
                                        onClick = {
                                            if (selected.isEmpty()) open("/messages/$id")
                                            else selected = if (id in selected) selected - id else selected + id
                                        },
                                        onLongClick = { if (id !in selected) selected = selected + id },
                                    ),
                                )
                                // The divider starts at listInsetOf, which lines it up past the
                                // avatar.
                                HairLine(listInsetOf)
                            }
                        }
                    }
                }
            }
        }
    }

    // The presets come from the settings when they have loaded, and from DEFAULT_MUTE otherwise.
    // Choosing one closes the sheet and then runs the mute through act with that preset.
    if (muting) {
        NSheet(onDismiss = { muting = false }) {
            Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
                Text(m.line(K.chatMuteTitle), style = TypeScale.heading, color = Ink.primary)
                Text(m.line(K.chatMuteAlwaysHint), style = TypeScale.caption, color = Ink.secondary)
                (settings?.mutePresets ?: MessagingSettings.DEFAULT_MUTE).forEach { preset ->
                    TextButton(onClick = { muting = false; act(ChatAction.Mute, preset) }) { Text(m.muteLabel(preset)) }
                }
            }
        }
    }
    // Picking a colleague closes the picker before the request. A returned id opens that chat, and
    // otherwise any error text is toasted; if there is neither, nothing happens.
    if (starting) {
        ColleaguePicker(m, { starting = false }) { colleague ->
            starting = false
            scope.launch {
                val opened = m.openDirect(colleague.employeeId)
                opened.conversationId?.let { open("/messages/$it") } ?: opened.error?.let { toaster.show(it) }
            }
        }
    }
}

/** Where a row's divider starts: past the avatar. */
private val listInsetOf = T.s5 + T.s10 + T.s3

/** One conversation: avatar, title, last message, time, and its unread, pinned and muted marks. */
@Composable
private fun ConversationLine(m: Messaging, r: ConversationRow, chosen: Boolean, modifier: Modifier) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 72.dp)
            .background(if (chosen) Ink.accent.copy(alpha = 0.12f) else MaterialTheme.colorScheme.background)
            .padding(horizontal = T.s5, vertical = T.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's photo value goes through m.photoAddress before it is fetched.
        PersonAvatar(r.gender, T.s10) { r.photoUrl?.let { RemotePhoto(m, m.photoAddress(it), T.s10) } }
        Spacer(Modifier.width(T.s3))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.title, style = TypeScale.label, color = Ink.primary, maxLines = 1, modifier = Modifier.weight(1f))
                // The time turns accent-coloured only while the conversation has unread messages.
                r.time?.let { LtrText(it, TypeScale.caption, if (r.unread > 0) Ink.accent else Ink.quiet) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(T.s1)) {
                Text(r.preview, style = TypeScale.caption, color = Ink.secondary, maxLines = 1, modifier = Modifier.weight(1f))
                if (r.muted) Icon(NIcons.subOff, m.line(K.chatMutedLabel), Modifier.size(14.dp), tint = Ink.quiet)
                if (r.pinned) Icon(NIcons.pin, m.line(K.chatDonePin), Modifier.size(14.dp), tint = Ink.quiet)
                // The unread badge is drawn only for a positive count and shows that count as
                // text.
                if (r.unread > 0) {
                    Box(Modifier.clip(CircleShape).background(Ink.accent).padding(horizontal = T.s2)) {
                        LtrText(r.unread.toString(), TypeScale.caption, MaterialTheme.colorScheme.onPrimary)
                    }
                }
            }
            // wardWide adds an optional third line, limited to one line of text.
            r.wardWide?.let { Text(it, style = TypeScale.caption, color = Ink.quiet, maxLines = 1) }
        }
    }
}

/** The colleagues to start a direct chat with, filtered by name as typed. */
@Composable
private fun ColleaguePicker(m: Messaging, onDismiss: () -> Unit, onPick: (Colleague) -> Unit) {
    var query by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    var all by remember { mutableStateOf<Load<List<Colleague>>>(Load.Loading) }
    // Incrementing retry reruns this fetch of the colleague list. Typing a query never refetches.
    LaunchedEffect(retry) { all = load(m) { m.colleagues() } }
    NSheet(onDismiss) {
        Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
            Text(m.line(K.messagesPickColleague), style = TypeScale.heading, color = Ink.primary)
            NField(m.line(K.messagesFilterHint), query, { query = it })
            when (val st = all) {
                Load.Loading -> LoadingSkeleton(4, 56)
                is Load.Failed -> Failed(st, m) { retry++ }
                is Load.Ready -> {
                    // The filter reruns on every recomposition with the current query, over the
                    // full loaded list.
                    val shown = m.filter(st.value, query)
                    // An empty full list shows the no-colleagues state, while a non-empty list
                    // that nothing matches shows the no-match state, so the two cases get
                    // different texts.
                    when {
                        st.value.isEmpty() -> EmptyState(m.line(K.messagesNoColleagues))
                        shown.isEmpty() -> EmptyState(m.line(K.messagesNoMatch))
                    }
                    // A tap hands the colleague to onPick, and the caller closes the sheet.
                    shown.forEach { c ->
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = T.tapMin).clickable { onPick(c) }.padding(vertical = T.s2),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            PersonAvatar(c.gender, T.s8) { c.photoUrl?.let { RemotePhoto(m, m.photoAddress(it), T.s8) } }
                            Spacer(Modifier.width(T.s3))
                            Column {
                                Text(c.name, style = TypeScale.label, color = Ink.primary)
                                // The role and department are passed together to Format.dotLine
                                // for the second line.
                                Text(Format.dotLine(listOf(c.role, c.department)), style = TypeScale.caption, color = Ink.quiet)
                            }
                        }
                    }
                }
            }
        }
    }
}
