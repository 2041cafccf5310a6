/*
 * A conversation's info (/messages/{id}/info), fresh on each open: who it is with (the other
 * person, or the group's members, each of whom can be messaged), search in the chat, mute for a
 * chosen time or unmute, block or unblock the other person, report them, clear the chat for oneself, and the
 * photos, videos and documents shared in it, a page at a time. A shared item goes back to the
 * thread at its message (sharedMediaJump). Block and clear ask first.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.PersonAvatar
import net.zalledor.design.RowCard
import net.zalledor.design.SectionHeader
import net.zalledor.design.Segmented
import net.zalledor.design.SettingsRow
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ConversationInfo
import net.zalledor.shared.messaging.InfoPerson
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MessagingSettings
import net.zalledor.shared.messaging.SharedItem
import net.zalledor.shared.messaging.sharedMedia

/** [back] returns to the thread; [open] goes to a route (the chat's search, a direct chat). */
@Composable
fun ConversationInfoScreen(m: Messaging, conversationId: String, back: () -> Unit, open: (String) -> Unit) {
    // This scope runs the changes made through change() and the direct-chat openings from member
    // rows.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // Incrementing this restarts the LaunchedEffect keyed on it, which reloads the info. Retry and
    // every finished change do this.
    var generation by remember { mutableIntStateOf(0) }
    // A reload assigns the new result directly and never sets Loading again, so the previous info
    // stays on screen until the reload finishes.
    var state by remember { mutableStateOf<Load<ConversationInfo>>(Load.Loading) }
    // These four flags open the mute sheet, the block confirmation, the clear confirmation and the
    // report sheet. They are drawn after NScreen, so they sit over it.
    var muting by remember { mutableStateOf(false) }
    var blocking by remember { mutableStateOf(false) }
    var clearing by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    LaunchedEffect(generation) { state = load(m) { loadConversationInfo(m, conversationId) } }

    /** Runs [block], toasts [done] or the failure, and loads the info again. */
    fun change(done: K, block: suspend () -> Unit) {
        scope.launch {
            runCatching { block() }
                .onSuccess { toaster.show(m.line(done)) }
                .onFailure { toaster.show(failureText(it, m.s)) }
            // The reload runs after success and failure alike, so after either one the screen
            // shows the info as the server returns it.
            generation++
        }
    }

    // info is null while the screen is loading or has failed. In that case the title falls back to
    // the person title, and the dialogs below find no counterpart.
    val info = (state as? Load.Ready)?.value
    NScreen(m.line(if (info?.isGroup == true) K.chatInfoGroupTitle else K.chatInfoPersonTitle), back, m.line(K.back)) { padding ->
        when (val st = state) {
            Load.Loading -> Box(Modifier.padding(padding).padding(T.gutter)) { LoadingSkeleton(4, 56) }
            is Load.Failed -> Box(Modifier.padding(padding)) { Failed(st, m) { generation++ } }
            is Load.Ready -> Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = T.s5)) {
                // person may be null. When it is, the avatar has no photo, and the block and
                // report rows are left out further down.
                val c = st.value
                val person = c.counterpart
                Column(Modifier.fillMaxWidth().padding(vertical = T.s4), horizontalAlignment = Alignment.CenterHorizontally) {
                    PersonAvatar(person?.gender, T.s12 + T.s4) { person?.photoUrl?.let { p -> RemotePhoto(m, p, T.s12 + T.s4) } }
                    Text(c.title, style = TypeScale.heading, color = Ink.primary)
                    (person?.role ?: c.department)?.let { line -> Text(line, style = TypeScale.caption, color = Ink.secondary) }
                    // blockedByMe is checked first, so when both block flags are set only the
                    // "blocked by me" line shows.
                    if (c.blockedByMe) Text(m.line(K.chatBlockedByMe), style = TypeScale.caption, color = Ink.warn)
                    else if (c.blockedMe) Text(m.line(K.chatBlockedMe), style = TypeScale.caption, color = Ink.warn)
                }
                RowCard(
                    { SettingsRow(NIcons.search, m.line(K.chatActionSearch)) { open("/messages/$conversationId/search") } },
                    {
                        // Unmuting happens at once through change(). Muting only opens the preset
                        // sheet, and the duration chosen there does the work.
                        SettingsRow(NIcons.bell, m.line(if (c.muted) K.chatActionUnmute else K.chatActionMute), if (c.muted) m.line(K.chatMutedLabel) else null) {
                            if (c.muted) change(K.chatUnmutedToast) { muteConversation(m, conversationId) } else muting = true
                        }
                    },
                )
                // The members section is drawn only for groups. The count header is shown even
                // when the members list is empty, and the empty note then appears under it.
                if (c.isGroup) {
                    SectionHeader(m.membersCount(c.members.size))
                    if (c.membershipLocked) Text(m.line(K.chatMembershipLocked), style = TypeScale.caption, color = Ink.quiet)
                    if (c.members.isEmpty()) Text(m.line(K.chatMembersNone), style = TypeScale.body, color = Ink.quiet)
                    // Each member's tap launches openDirectConversation with the route opener and
                    // the toaster. MemberRow itself only makes rows of other people clickable.
                    c.members.forEach { member -> MemberRow(m, member) { scope.launch { openDirectConversation(m, member, open, toaster) } } }
                }
                Spacer(Modifier.size(T.s4))
                // The block row is null when there is no counterpart or canBlock is false.
                // Unblocking runs at once, while blocking goes through the confirmation. The row
                // is marked destructive only while the person is not yet blocked.
                val block: (@Composable () -> Unit)? = if (person == null || !c.canBlock) null else {
                    {
                        SettingsRow(NIcons.lock, m.line(if (c.blockedByMe) K.chatUnblock else K.chatBlockName), destructive = !c.blockedByMe) {
                            if (c.blockedByMe) change(K.chatUnblockedToast) { unblockCounterpart(m, c) } else blocking = true
                        }
                    }
                }
                // The report row exists only when there is a counterpart to report.
                val report: (@Composable () -> Unit)? = if (person == null) null else {
                    { SettingsRow(NIcons.flag, m.line(K.chatReportName), destructive = true) { reporting = true } }
                }
                val clear: @Composable () -> Unit = { SettingsRow(NIcons.remove, m.line(K.chatClear), destructive = true) { clearing = true } }
                // listOfNotNull drops the rows that are absent. Clear is always present, so the
                // card holds one to three rows; a chat with no counterpart, for example, shows
                // only clear.
                RowCard(*listOfNotNull(block, report, clear).toTypedArray())
                // SharedMedia is handed back so that a tapped item can return to the thread at its
                // message.
                SharedMedia(m, conversationId, back)
            }
        }
    }

    if (muting) {
        // This remember lives inside the if. Closing the sheet forgets it, so each opening starts
        // again from DEFAULT_MUTE and fetches the presets anew.
        var presets by remember { mutableStateOf(MessagingSettings.DEFAULT_MUTE) }
        // If the settings cannot be fetched, the default presets stay in place.
        LaunchedEffect(Unit) { runCatching { m.settings() }.onSuccess { s -> presets = s.mutePresets } }
        NSheet(onDismiss = { muting = false }) {
            Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
                Text(m.line(K.chatMuteTitle), style = TypeScale.heading, color = Ink.primary)
                Text(m.line(K.chatMuteAlwaysHint), style = TypeScale.caption, color = Ink.secondary)
                // Each preset closes the sheet before the change is launched, so the sheet does
                // not wait on the request.
                presets.forEach { preset ->
                    TextButton(onClick = {
                        muting = false
                        change(K.chatMutedToast) { setConversationMuted(m, conversationId, preset) }
                    }) { Text(m.muteLabel(preset)) }
                }
            }
        }
    }
    if (blocking) {
        // The counterpart is read from the latest info. If it is null when the user confirms, the
        // dialog just closes and nothing is blocked.
        val person = info?.counterpart
        ConfirmDialog(m.line(K.chatBlockTitle), m.line(K.chatBlockBody), m.line(K.chatBlock), m.line(K.cancel), true, {
            blocking = false
            if (person != null) change(K.chatBlockedToast) { blockInfoPerson(m, person) }
        }, { blocking = false })
    }
    // The report sheet appears only while reporting is set and a counterpart exists. Dismissing it
    // clears the flag.
    info?.counterpart?.takeIf { reporting }?.let { person ->
        ReportSheet(m, null, person.employeeId) { reporting = false }
    }
    if (clearing) {
        ConfirmDialog(m.line(K.chatClearTitle), m.line(K.chatClearBody), m.line(K.chatClearConfirm), m.line(K.cancel), true, {
            clearing = false
            // The dialog closes first, then the clear runs through change(), which toasts the
            // outcome and reloads the info.
            change(K.chatClearedToast) { clearConversation(m, conversationId) }
        }, { clearing = false })
    }
}

/** One member of a group; a tap on someone else starts a direct chat with them. */
@Composable
private fun MemberRow(m: Messaging, p: InfoPerson, onMessage: () -> Unit) {
    // The user's own row gets no click handler, so tapping oneself does nothing.
    Row(
        Modifier.fillMaxWidth().heightIn(min = T.tapMin).then(if (p.mine) Modifier else Modifier.clickable(onClick = onMessage))
            .padding(vertical = T.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(p.gender, T.s8) { p.photoUrl?.let { RemotePhoto(m, it, T.s8) } }
        Spacer(Modifier.width(T.s3))
        Column(Modifier.weight(1f)) {
            // The user's own row shows the "you" label in place of the name, and, as the check
            // below shows, it has no message hint.
            Text(if (p.mine) m.line(K.chatYouLabel) else p.name, style = TypeScale.label, color = Ink.primary)
            p.role?.let { Text(it, style = TypeScale.caption, color = Ink.quiet) }
        }
        if (!p.mine) Text(m.line(K.chatActionMessage), style = TypeScale.caption, color = Ink.accent)
    }
}

/** The photos and videos, or the documents, shared in the chat, newest first, with more on ask. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SharedMedia(m: Messaging, conversationId: String, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // docs picks the tab, next holds the cursor for the following page (null means no more), and
    // retry only exists to restart the load.
    val docs = remember { mutableStateOf(false) }
    val next = remember { mutableStateOf<String?>(null) }
    val items: MutableState<Load<List<SharedItem>>> = remember { mutableStateOf(Load.Loading) }
    val retry = remember { mutableIntStateOf(0) }
    // This effect is keyed on the tab and on retry. Switching tabs, or retrying, resets to Loading
    // and fetches the first page again with a null cursor.
    LaunchedEffect(docs.value, retry.intValue) {
        items.value = Load.Loading
        // The next cursor is stored as a side effect of a successful fetch, before items becomes
        // Ready. A failed fetch leaves the old cursor in place, but the Failed state hides the
        // button anyway.
        items.value = load(m) { m.sharedMedia(conversationId, docs.value, null).also { next.value = it.next }.items }
    }
    SectionHeader(m.line(K.mediaShared))
    Segmented(listOf(false to m.line(K.mediaTabMedia), true to m.line(K.mediaTabDocs)), docs.value, { docs.value = it })
    when (val st = items.value) {
        Load.Loading -> LoadingSkeleton(2, 96)
        is Load.Failed -> Failed(st, m) { retry.intValue++ }
        is Load.Ready -> {
            // The empty note is drawn above the FlowRow, which is still composed but has no
            // children.
            if (st.value.isEmpty()) {
                Text(m.line(if (docs.value) K.mediaEmptyDocs else K.mediaEmptyMedia), style = TypeScale.body, color = Ink.quiet, modifier = Modifier.padding(vertical = T.s4))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s1), verticalArrangement = Arrangement.spacedBy(T.s1)) {
                st.value.forEach { item ->
                    val jump = { sharedMediaJump(m, conversationId, back, item) }
                    if (docs.value) {
                        // Document rows fill the width, so inside the FlowRow each one takes its
                        // own line, while media tiles wrap at 96 dp.
                        Column(Modifier.fillMaxWidth().clickable(onClick = jump).padding(vertical = T.s2)) {
                            Text(item.name ?: m.line(K.messageAttachmentFile), style = TypeScale.label, color = Ink.primary)
                            Text(item.caption, style = TypeScale.caption, color = Ink.quiet)
                        }
                    } else {
                        Box(
                            Modifier.size(96.dp).background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = jump),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Only items of kind "image" request a bitmap. Any other kind, or a
                            // bitmap that is still null, shows the play icon instead.
                            val bitmap = if (item.kind == "image") rememberBitmap(item.fileId) { m.fileUrl(item.fileId) } else null
                            if (bitmap != null) Image(bitmap.asImageBitmap(), item.caption, Modifier.size(96.dp), contentScale = ContentScale.Crop)
                            else Icon(NIcons.play, item.caption, tint = Ink.secondary)
                        }
                    }
                }
            }
            // Load more shows only while a next cursor exists. The page loader is given the Ready
            // snapshot and the holders, and from them it updates the list and the cursor.
            if (next.value != null) {
                TextButton(onClick = { scope.launch { loadSharedMediaPage(m, conversationId, docs, next, st, items, toaster) } }) {
                    Text(m.line(K.mediaLoadMore))
                }
            }
        }
    }
    Spacer(Modifier.size(T.s8))
}

/** Goes back to the thread at the message that shared [item]. */
internal fun sharedMediaJump(m: Messaging, conversationId: String, back: () -> Unit, item: SharedItem) {
    // The jump is requested before back() so that the thread finds the request when it is shown
    // again.
    m.requestJump(conversationId, item.messageId)
    back()
}
