/*
 * The two pages about the person's data, each on a route of its own: /profile/export (what a copy
 * holds, asking for one, the copies asked for so far, and saving a ready one where the person
 * picks) and /profile/close (what closing the account does to the roster and to open requests,
 * then the typed word and a last confirmation; closing signs out).
 */
package net.zalledor.feature.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NoteCard
import net.zalledor.design.PrimaryButton
import net.zalledor.design.RowCard
import net.zalledor.design.SectionHeader
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.ClosureImpact
import net.zalledor.shared.profile.ExportRow
import net.zalledor.shared.profile.ExportsView
import net.zalledor.shared.profile.Preferences
import net.zalledor.shared.profile.Profile

/** /profile/export: a copy of the person's data, asked for, listed, downloaded and saved. */
@Composable
fun ExportScreen(preferences: Preferences, strings: Strings, onBack: () -> Unit) {
    // The toast, scope and context are handed to the save, download and request helpers, which run
    // outside composition.
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A counter, not a flag. Each change re-keys the effect below and re-reads the list. It is a
    // shared MutableState, so it can also be handed to downloadExport and requestExportAndNotify.
    val generation = remember { mutableIntStateOf(0) }
    // View starts null and is only replaced by a successful read. A later failed read leaves the
    // old list up, and the error line below never shows while a list is present.
    var view by remember { mutableStateOf<ExportsView?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This runs on first composition with key 0 and again whenever the counter changes. A read
    // still in flight is cancelled when the key changes.
    LaunchedEffect(generation.intValue) {
        // Clearing the error first makes a retry show the skeleton rather than the old failure,
        // when no list has loaded yet.
        error = null
        try {
            view = preferences.exports()
        } catch (e: CancellationException) {
            // A cancelled effect, from a key change or leaving the page, is rethrown so it never
            // surfaces as an error text.
            throw e
        } catch (e: Throwable) {
            // Any other failure is turned into display text in the reader's language.
            error = failureText(e, strings)
        }
    }
    // Asking is kept as a MutableState object rather than a delegate so requestExportAndNotify can
    // close the prompt itself.
    val asking = remember { mutableStateOf(false) }
    // Requesting is true while a request is out, and the dismiss action below ignores taps until
    // it is false again.
    var requesting by remember { mutableStateOf(false) }
    // Bytes holds a downloaded archive between the download and the save picker's answer; only the
    // picker callback reads it.
    val bytes = remember { mutableStateOf<ByteArray?>(null) }
    // Downloading holds the id of the row being fetched, or null when none is. While it is set,
    // every download button is disabled.
    val downloading = remember { mutableStateOf<String?>(null) }
    // This is the system picker for creating a document of type application/zip. Its callback gets
    // a null uri when the person backs out.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val data = bytes.value
        // The archive is dropped before the check, so a cancelled pick does not keep it in memory.
        // Data is written only when both the uri and the bytes are present.
        bytes.value = null
        if (uri != null && data != null) scope.launch { saveExport(toast, strings, context, uri, data) }
    }
    // ProfilePage supplies the bar with the title and back, plus the scrolling column that every
    // line below is laid into in order.
    ProfilePage(strings[K.exportRowTitle], strings, onBack) {
        Text(strings[K.exportIntro], style = TypeScale.body, color = Ink.primary)
        SectionHeader(strings[K.exportContainsHeading])
        // The seven fixed contents keys are turned into text and drawn as bullets.
        Bullets(listOf(K.exportContains1, K.exportContains2, K.exportContains3, K.exportContains4, K.exportContains5, K.exportContains6, K.exportContains7).map { strings[it] })
        Text(strings[K.exportKept], style = TypeScale.caption, color = Ink.secondary)
        view?.note?.let { NoteCard(it) }
        // The button is enabled only when a list has loaded and it allows asking; a null view
        // gives false.
        PrimaryButton(strings[K.exportRequest], onClick = { asking.value = true }, enabled = view?.canAsk == true)
        SectionHeader(strings[K.exportHistoryHeading])
        // A local copy lets the delegated view be smart-cast in the branches below.
        val v = view
        // Order matters here: a loaded list wins over an error, and an error wins over the loading
        // skeleton.
        when {
            v != null && v.rows.isEmpty() -> EmptyState(strings[K.exportEmptyTitle], strings[K.exportEmptyBody], compact = true)
            // Each row becomes a composable lambda, and the array is spread as RowCard's vararg.
            v != null -> RowCard(*v.rows.map { row ->
                @Composable {
                    // A button is enabled only when no download is running, so at most one
                    // download runs at a time.
                    ExportLine(row, strings, downloading.value == null) {
                        // The id is set before the launch so all buttons disable on the very next
                        // recomposition.
                        downloading.value = row.id
                        scope.launch { downloadExport(preferences, row, saver, toast, bytes, generation, downloading) }
                    }
                }
            }.toTypedArray())
            // Retry bumps the counter, which re-runs the read. The !! is needed because a
            // delegated var cannot be smart-cast.
            error != null -> Failed(error!!, strings) { generation.intValue++ }
            else -> LoadingSkeleton(2, 56)
        }
    }
    // The prompt is on screen only while asking is true; its confirm and dismiss actions both work
    // against that same flag.
    if (asking.value) {
        // The prompt stays up while the request is out; the request closes it.
        ConfirmDialog(
            strings[K.exportRequest], strings[K.exportKept], strings[K.exportRequest], strings[K.cancel],
            destructive = false,
            onConfirm = {
                requesting = true
                scope.launch {
                    // The helper is given asking and generation, so it can close the prompt and
                    // reload the list.
                    requestExportAndNotify(preferences, asking, toast, generation)
                    // Requesting is reset once the helper returns, so dismiss works again.
                    requesting = false
                }
            },
            onDismiss = { if (!requesting) asking.value = false },
        )
    }
}

/**
 * This is one history row: a state chip coloured by its tone, optional requested and until
 * captions, and a download button only on downloadable rows.
 */
@Composable
private fun ExportLine(row: ExportRow, strings: Strings, enabled: Boolean, onDownload: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = T.s5, vertical = T.s3), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) takes the width the button leaves, which keeps the button at the end of the
        // row.
        Column(Modifier.weight(1f)) {
            StatusChip(row.state, toneInk(row.tone))
            row.requested?.let { Text(it, style = TypeScale.caption, color = Ink.secondary) }
            row.until?.let { Text(it, style = TypeScale.caption, color = Ink.quiet) }
        }
        if (row.downloadable) NButton(strings[K.exportDownload], onDownload, variant = NButtonVariant.Ghost, enabled = enabled)
    }
}

/** /profile/close: what closing does, the typed word, then closing (which signs out). */
@Composable
fun CloseAccountScreen(profile: Profile, strings: Strings, onBack: () -> Unit) {
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Impact stays null until closureImpact returns, and the call may itself return null.
    var impact by remember { mutableStateOf<ClosureImpact?>(null) }
    // Loaded tells "still reading" apart from "read, but no impact", since both have a null
    // impact.
    var loaded by remember { mutableStateOf(false) }
    // This runs once per entry into composition.
    LaunchedEffect(Unit) {
        impact = profile.closureImpact()
        loaded = true
    }
    // Only the typed text is saveable, so it survives a configuration change; the other states
    // start afresh.
    var typed by rememberSaveable { mutableStateOf("") }
    // Busy is set before the close is launched and is passed to closeAccount, which is given the
    // chance to clear it. While it is set, the button is disabled.
    val busy = remember { mutableStateOf(false) }
    // Error is shared with closeAccount, so a failed close can show under the field.
    val error = remember { mutableStateOf<String?>(null) }
    // The word the typed text was taken for, while the last confirmation is up.
    var word by remember { mutableStateOf<String?>(null) }
    ProfilePage(strings[K.closeAccount], strings, onBack) {
        SectionHeader(strings[K.closeAccountWhatHappens])
        if (loaded) {
            // listOfNotNull drops any impact line that is missing. For example, a null impact
            // leaves just the history-stays line.
            Bullets(listOfNotNull(impact?.shifts, impact?.requests, impact?.soleApprover, strings[K.closeAccountHistoryStays]))
        } else {
            LoadingSkeleton(1, 72)
        }
        Text(strings[K.closeAccountTypeToConfirm], style = TypeScale.label, color = Ink.primary)
        // Every edit clears the mismatch error, so the red state lasts only until the next
        // keystroke.
        OutlinedTextField(
            value = typed,
            onValueChange = {
                typed = it
                error.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            isError = error.value != null,
            shape = RoundedCornerShape(T.rSm),
        )
        error.value?.let { ErrorLine(it) }
        NButton(
            strings[K.closeAccountConfirm],
            {
                // acceptedWord gives back the word the text was taken for, or null when it does
                // not match.
                val accepted = profile.acceptedWord(typed)
                if (accepted == null) error.value = strings[K.closeAccountWordMismatch] else word = accepted
            },
            variant = NButtonVariant.Danger,
            enabled = !busy.value,
            fillMaxWidth = true,
        )
    }
    // The captured word w, not the live text, is what gets sent, so edits made while the dialog is
    // up do not change it. Dismissing clears word and closes the dialog.
    word?.let { w ->
        ConfirmDialog(
            strings[K.closeAccountConfirmTitle], strings[K.closeAccountHistoryStays], strings[K.closeAccountConfirm], strings[K.cancel],
            destructive = true,
            onConfirm = {
                busy.value = true
                scope.launch { closeAccount(profile, w, busy, toast, error) }
            },
            onDismiss = { word = null },
        )
    }
}
