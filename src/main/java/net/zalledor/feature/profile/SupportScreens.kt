/*
 * Help and support: the person's support requests (filtered by state), the form for a new one
 * (a topic, a subject, a message and up to ten screenshots), and one request's thread on its own
 * route, /support/tickets/{id}, with the reply box, close and reopen. Picked pictures are read
 * into StagedShot entries (staged) and admitted onto the form's tray by Support's rules.
 */
package net.zalledor.feature.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import net.zalledor.design.ChipRow
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.CountChip
import net.zalledor.design.EmptyState
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NCard
import net.zalledor.design.NField
import net.zalledor.design.NIcons
import net.zalledor.design.NListCard
import net.zalledor.design.NoteCard
import net.zalledor.design.PrimaryButton
import net.zalledor.design.QuietButton
import net.zalledor.design.SectionHeader
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.profile.StagedShot
import net.zalledor.shared.profile.Support
import net.zalledor.shared.profile.TicketView
import net.zalledor.shared.profile.TicketsPage

/** A picked picture as a tray entry: its shown name and its bytes; null when it cannot be read. */
internal fun staged(context: Context, uri: Uri): StagedShot? = runCatching {
    // The shown name comes from the provider's DISPLAY_NAME column, then the Uri's last path
    // segment, then the fixed "shot.jpg". A cursor with no rows or a null column falls through to
    // the next choice, and use closes the cursor either way.
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
        ?: uri.lastPathSegment
        ?: "shot.jpg"
    // The whole picture is read into memory in one go. Because runCatching is inline, this return
    // null leaves staged itself, so a provider that gives no stream yields null in the same way as
    // one that throws.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    StagedShot(name, bytes)
}.getOrNull()

/** The person's support requests. */
@Composable
internal fun SupportPage(support: Support, strings: Strings, onNew: () -> Unit, open: (String) -> Unit, onBack: () -> Unit) {
    // rememberSaveable keeps the filter value across recreation. It starts empty and is passed to
    // support.tickets as it stands.
    var filter by rememberSaveable { mutableStateOf("") }
    // The retry in Failed bumps this counter. Because it is a key of the effect below, the load
    // runs again with the same filter.
    var tries by remember { mutableIntStateOf(0) }
    var page by remember { mutableStateOf<TicketsPage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The effect reruns whenever filter or tries changes, and the load still in flight is
    // cancelled. page is not cleared first, so the previous rows stay on screen until the new page
    // arrives.
    LaunchedEffect(filter, tries) {
        error = null
        try {
            page = support.tickets(Support.PAGE, filter)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error = failureText(e, strings)
        }
    }
    ProfilePage(strings[K.supportRowTitle], strings, onBack) {
        Text(strings[K.supportIntro], style = TypeScale.body, color = Ink.primary)
        PrimaryButton(strings[K.supportNew], onClick = onNew)
        // Each filter is a (value, label) pair. The chip whose value equals the current filter is
        // marked selected, and a tap stores that value, which restarts the effect above.
        ChipRow { support.filters.forEach { (value, label) -> CountChip(label, null, false, value == filter) { filter = value } } }
        val p = page
        // The branches are tried in order, so a page already loaded wins over an error. A failed
        // reload after a good one keeps the old rows and shows no failure; the error shows only
        // while no page has arrived.
        when {
            p != null && p.rows.isEmpty() -> EmptyState(strings[K.supportEmptyTitle], strings[K.supportEmptyBody], compact = true)
            p != null -> p.rows.forEach { row ->
                NCard(onClick = { open("/support/tickets/${row.id}") }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(row.subject, style = TypeScale.label, color = Ink.primary, modifier = Modifier.weight(1f))
                        StatusChip(row.state, toneInk(row.tone))
                    }
                    Text(row.facts, style = TypeScale.caption, color = Ink.quiet)
                    row.opener?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
                }
            }
            // The !! is needed because a delegated var cannot be smart-cast. The retry bumps
            // tries, which reruns the load.
            error != null -> Failed(error!!, strings) { tries++ }
            else -> LoadingSkeleton(3, 64)
        }
        Text(strings[K.supportEmailFallback], style = TypeScale.caption, color = Ink.secondary)
        ComposableSingletonsPages.`lambda$-488418297`()
    }
}

/** The screenshots staged with a request or a reply, with their rule and the add button. */
@Composable
private fun ShotTray(support: Support, strings: Strings, shots: MutableState<List<StagedShot>>, onAdd: () -> Unit) {
    SectionHeader(strings[K.supportShots])
    // There is one row per staged picture. The close button writes a new list, and List minus
    // drops the first entry equal to shot.
    shots.value.forEach { shot ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(NIcons.image, null, tint = Ink.quiet)
            Spacer(Modifier.width(T.s2))
            Text(shot.name, style = TypeScale.label, color = Ink.primary, modifier = Modifier.weight(1f))
            IconButton({ shots.value = shots.value - shot }) { Icon(NIcons.close, strings[K.supportShotRemove]) }
        }
    }
    // Support builds the hint text from the current number of staged pictures.
    Text(support.shotsHint(shots.value.size), style = TypeScale.caption, color = Ink.quiet)
    // The add button is disabled once the tray holds Support.MAX_SHOTS entries. A single pick may
    // still return several pictures at once.
    NButton(strings[K.supportAddShot], onAdd, variant = NButtonVariant.Secondary, enabled = shots.value.size < Support.MAX_SHOTS)
}

/** Picks pictures and admits them onto [shots]. */
@Composable
private fun rememberShotPicker(support: Support, shots: MutableState<List<StagedShot>>): () -> Unit {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // GetMultipleContents returns every picked Uri, or an empty list when the person backs out.
    // Admission runs on this composable's scope, and it reads and writes the tray through lambdas.
    // It therefore sees the list as it is when the pick returns, not as it was when the picker was
    // registered.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { admitPickedShots(support, { shots.value }, { shots.value = it }, uris, context, toast) }
    }
    // The returned action opens the system picker, limited to image MIME types.
    return { picker.launch("image/*") }
}

/** A new support request; once sent, [onSent] gets the route of the new request. */
@Composable
internal fun NewTicketPage(support: Support, strings: Strings, onSent: (String) -> Unit, onBack: () -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // A null category means none is chosen yet. A tap stores the card's value, and the chosen card
    // is then both shown and selected.
    val category = remember { mutableStateOf<String?>(null) }
    val subject = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val shots = remember { mutableStateOf<List<StagedShot>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The picker shares the shots state with the tray below, so admitted pictures appear there at
    // once.
    val pick = rememberShotPicker(support, shots)
    ProfilePage(strings[K.supportNewTitle], strings, onBack) {
        SectionHeader(strings[K.supportCategory])
        support.categories.forEach { (value, label) ->
            NListCard(label, show = value == category.value, selected = value == category.value) { category.value = value }
        }
        NField(strings[K.supportSubject], subject.value, { subject.value = it })
        NField(strings[K.supportBody], body.value, { body.value = it }, minLines = 4)
        ShotTray(support, strings, shots, pick)
        error.value?.let { ErrorLine(it) }
        // support.missing returns a message to show, or null when the form may be sent. The send
        // is launched only on null, with busy set first, so an incomplete form never reaches
        // submitNewTicket. The state holders themselves are handed over, not their current values.
        PrimaryButton(strings[K.supportSend], busy.value, onClick = {
            error.value = support.missing(category.value, subject.value, body.value, shots.value.size)
            if (error.value == null) {
                busy.value = true
                scope.launch { submitNewTicket(support, category, subject, body, shots, busy, toast, onSent, error) }
            }
        })
    }
}

/** /support/tickets/{id}: one request's thread, its reply box, and close or reopen. */
@Composable
fun TicketScreen(support: Support, files: Messaging, strings: Strings, id: String, onBack: () -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Bumping generation reloads the ticket. A successful act, the reply and the retry all go
    // through it.
    val generation = remember { mutableIntStateOf(0) }
    var ticket by remember { mutableStateOf<TicketView?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on id and generation, so opening another request or bumping generation
    // reloads. ticket is not cleared first, so the thread stays drawn during a reload, and
    // loadError shows only while no ticket has loaded.
    LaunchedEffect(id, generation.intValue) {
        loadError = null
        try {
            ticket = support.ticket(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            loadError = failureText(e, strings)
        }
    }
    val words = remember { mutableStateOf("") }
    val shots = remember { mutableStateOf<List<StagedShot>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var closing by remember { mutableStateOf(false) }
    val pick = rememberShotPicker(support, shots)
    // act sends a verb such as "close" or "reopen". busy disables the buttons until the answer
    // comes back and its toast, if any, is shown. Only an ok answer reloads, so the shown open or
    // closed state always comes from a fresh load.
    fun act(verb: String) {
        busy.value = true
        scope.launch {
            val answer = support.act(id, verb)
            busy.value = false
            answer.toast?.let { toast.show(it) }
            if (answer.ok) generation.intValue++
        }
    }
    // openFile resolves a file id to a URL through Messaging and hands it to any app that views
    // it. A null URL does nothing. A failure, including having no app that can open it, becomes a
    // toast.
    fun openFile(file: String) {
        scope.launch {
            try {
                ticketFileUrl(files, file)?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                toast.show(failureText(e, strings))
            }
        }
    }
    ProfilePage(strings[K.supportTicketTitle], strings, onBack) {
        val t = ticket
        when {
            t != null -> {
                Text(t.subject, style = TypeScale.heading, color = Ink.primary)
                StatusChip(t.state, toneInk(t.tone))
                Text(t.facts, style = TypeScale.caption, color = Ink.quiet)
                t.messages.forEach { m ->
                    NCard(startRule = if (m.fromSupport) Ink.accent else null) {
                        Text(Format.dotLine(listOf(m.who, m.at)), style = TypeScale.caption, color = Ink.secondary)
                        // A message that carries only attachments has a blank body, which is left
                        // out.
                        if (m.body.isNotBlank()) Text(m.body, style = TypeScale.body, color = Ink.primary)
                        // Each attached file gets its own button, and every tap starts a separate
                        // fetch through openFile.
                        m.files.forEach { f -> QuietButton(strings[K.supportOpenShot], { openFile(f) }) }
                    }
                }
                // A closed request shows the closed note in place of the reply box. Reopen is
                // offered only when t.admin is false.
                if (t.closed) {
                    NoteCard(support.closedNote)
                    if (!t.admin) NButton(strings[K.supportReopen], { act("reopen") }, variant = NButtonVariant.Secondary, enabled = !busy.value, fillMaxWidth = true)
                } else {
                    NField(support.replyHint, words.value, { words.value = it }, minLines = 3)
                    ShotTray(support, strings, shots, pick)
                    error.value?.let { ErrorLine(it) }
                    // The old error is cleared before sending so it does not linger.
                    // sendTicketReply gets the reply and tray state along with generation, so it
                    // can reload the thread.
                    PrimaryButton(support.replySend, busy.value, onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch { sendTicketReply(support, id, words, shots, busy, toast, generation, error) }
                    })
                    // This button only raises the confirm dialog below; the close itself runs from
                    // the dialog's confirm.
                    QuietButton(strings[K.supportClose], { closing = true }, Modifier.fillMaxWidth(), enabled = !busy.value)
                }
            }
            // A load failure is shown only while no ticket has loaded; its retry bumps generation.
            loadError != null -> Failed(loadError!!, strings) { generation.intValue++ }
            else -> LoadingSkeleton(3, 72)
        }
    }
    // The dialog is drawn outside ProfilePage so it sits over the whole page. Confirming runs
    // act("close").
    if (closing) {
        ConfirmDialog(
            strings[K.supportCloseConfirmTitle], strings[K.supportCloseConfirmBody], strings[K.supportClose], strings[K.cancel],
            destructive = false,
            onConfirm = { act("close") },
            onDismiss = { closing = false },
        )
    }
}
