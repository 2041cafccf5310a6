/*
 * AccountSheet shows one admin-managed account in a bottom sheet, loading its view through
 * rememberLoad and offering rows that set mode to open a follow-up editor, picker or reason
 * dialog. Pickers do not act at once: they store a pending choice in movePick or rolePick, and
 * that choice opens a confirmation dialog. Closing takes two steps: a reason dialog fills
 * closeReason, then a typed-word dialog sends the request. Every confirmed request goes through
 * run, which shows the answer as a toast, bumps reloadKey, then calls changed and onDismiss.
 * Follow-up dialogs are drawn only once the view has loaded.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.AccountView
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.admin.OptHospital
import net.zalledor.shared.admin.OptJob
import net.zalledor.shared.admin.OptWard
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/**
 * initialName and initialClosed fill the header and status before the account view arrives, so the
 * sheet never opens empty.
 */
@Composable
fun AccountSheet(
    a: AdminAccounts,
    s: Strings,
    id: String,
    initialName: String,
    initialClosed: Boolean,
    onDismiss: () -> Unit,
    changed: () -> Unit,
) {
    // Incrementing this key is how the sheet asks rememberLoad for fresh data, both from the retry
    // action and after each request in run.
    var reloadKey by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // Selects the single follow-up shown under the sheet: "edit", "move", "role", "unverify" or
    // "close"; null shows none.
    var mode by remember { mutableStateOf<String?>(null) }
    // Set by the ward picker; while non-null, the move confirmation dialog is shown.
    var movePick by remember { mutableStateOf<Pair<OptHospital, OptWard>?>(null) }
    var rolePick by remember { mutableStateOf<OptJob?>(null) }
    // Holds the reason from the first close dialog; while non-null, the typed-word confirmation is
    // shown.
    var closeReason by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current

    // Runs one admin action on the sheet's scope while the sheet is marked busy.
    fun run(action: suspend () -> Answer) {
        // busy is cleared only after the action returns. The answer is then toasted whatever its
        // outcome, and reload, changed and onDismiss follow in that order, so the caller refreshes
        // and the sheet closes.
        scope.launch {
            busy = true
            val answer = action()
            busy = false
            toast.show(answer)
            reloadKey++
            changed()
            onDismiss()
        }
    }

    val load = rememberLoad(s, reloadKey, id) { a.open(id) }
    // view is null unless the load is Ready, which hides the action rows and every follow-up while
    // loading or after a failure.
    val view = (load as? Load.Ready<AccountView>)?.value
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss, state) {
        // The loading state also covers a running request, not only the fetch.
        ScreenEdge(loading = load is Load.Loading || busy, onRetry = { reloadKey++ }) {
            Section(initialName) {
                Note(
                    if (view?.closed ?: initialClosed) {
                        s.get(K.adminStatusClosed)
                    } else s.get(K.adminStatusActive),
                )
                if (view != null) {
                    // Non-blank parts are joined with " · ": hospital "North", track "" and shift
                    // "Night" give "North · Night"; if all three are blank the account id is shown
                    // instead.
                    LabeledRow(
                        s.get(K.adminRowDetails),
                        listOf(view.hospital, view.track, view.shift)
                            .filter { it.isNotBlank() }
                            .joinToString(" · ")
                            .ifBlank { view.id },
                        onClick = { mode = "edit" },
                    )
                    LabeledRow(
                        s.get(K.adminRowWard),
                        listOf(view.ward, view.shift)
                            .filter { it.isNotBlank() }
                            .joinToString(" · ")
                            .ifBlank { view.id },
                        onClick = { mode = "move" },
                    )
                    LabeledRow(
                        s.get(K.adminRowChange),
                        s.get(K.adminRowChangeHint),
                        onClick = { mode = "role" },
                    )
                    // The unverify and close rows appear only when the view reports them allowed.
                    if (view.canUnverify) {
                        LabeledRow(
                            s.get(K.adminRowUnverify),
                            s.get(K.adminRowUnverifyHint),
                            onClick = { mode = "unverify" },
                        )
                    }
                    if (view.canClose) {
                        LabeledRow(
                            s.get(K.adminRowClose),
                            s.get(K.adminRowCloseHint),
                            onClick = { mode = "close" },
                            destructive = true,
                        )
                    }
                }
            }
        }
    }
    // Every follow-up below reads view, so nothing is drawn until it has loaded.
    if (view == null) return
    // The details editor finishes through its own onDone, calling changed and onDismiss directly,
    // so it gets no toast or reload from run.
    when (mode) {
        "edit" -> DetailsSheet(
            a.details(),
            s,
            "admin/${id}",
            onLoad = { view.edit },
            onSave = { original, draft -> a.saveDetails(id, original, draft) },
            onCancel = { mode = null },
            onDone = {
                changed()
                onDismiss()
            },
        )
        "move" -> WardPicker(
            a,
            s,
            view,
            onCancel = { mode = null },
            onPick = { hospital, ward ->
                mode = null
                movePick = hospital to ward
            },
        )
        "role" -> JobPicker(
            a,
            s,
            view,
            onCancel = { mode = null },
            onPick = {
                mode = null
                rolePick = it
            },
        )
        "unverify" -> {
            // Unverify confirms in one step: the entered reason goes straight into run.
            ReasonDialog(
                s,
                a.unverifyTitle(view),
                s.get(K.adminReasonLabel),
                s.get(K.adminUnverifyConfirm),
                s.get(K.adminUnverifyBody),
                destructive = true,
                onDismiss = { mode = null },
                hint = s.get(K.adminReasonHint),
            ) { reason ->
                run { a.unverify(id, reason) }
            }
        }
        "close" -> {
            // Confirming here only stores the reason; the close request waits for the typed-word
            // dialog further down.
            ReasonDialog(
                s,
                a.closeTitle(view),
                s.get(K.adminReasonLabel),
                s.get(K.adminCloseConfirm),
                s.get(K.adminCloseBody),
                destructive = true,
                onDismiss = { mode = null },
                hint = s.get(K.adminReasonHint),
            ) { closeReason = it }
        }
    }
    // The picked ward is passed to move, and the dialog body is built from the picked hospital's
    // id; cancelling drops the pick without any request.
    movePick?.let { (hospital, ward) ->
        ReasonDialog(
            s,
            a.moveTitle(view, ward.name),
            s.get(K.adminReasonLabel),
            s.get(K.adminMoveConfirm),
            a.moveBody(view, hospital.id),
            destructive = false,
            onDismiss = { movePick = null },
            hint = s.get(K.adminReasonHint),
        ) { reason ->
            run { a.move(id, reason, ward) }
        }
    }
    // The role confirmation has no body text, only the title naming the picked job.
    rolePick?.let { job ->
        ReasonDialog(
            s,
            a.roleTitle(view, job.name),
            s.get(K.adminReasonLabel),
            s.get(K.adminRoleConfirm),
            null,
            destructive = false,
            onDismiss = { rolePick = null },
            hint = s.get(K.adminReasonHint),
            onConfirm = { reason ->
                run { a.changeRole(id, reason, job) }
            },
        )
    }
    closeReason?.let { reason ->
        val typed = remember { mutableStateOf("") }
        // typed is remembered inside this block, so it leaves composition when closeReason is
        // cleared and a later close starts from an empty field.
        AlertDialog(
            onDismissRequest = { closeReason = null },
            title = { Text(s.get(K.adminCloseTypeTitle), style = TypeScale.heading) },
            text = {
                Column {
                    Text(a.closeWordBody, style = TypeScale.body)
                    Spacer(Modifier.height(T.s3))
                    // The confirm button stays disabled until a.wordMatches accepts this text.
                    // Confirming clears closeReason first, then sends the stored reason together
                    // with the typed word.
                    OutlinedTextField(
                        value = typed.value,
                        onValueChange = { typed.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = a.wordMatches(typed.value),
                    onClick = {
                        closeReason = null
                        run { a.close(id, reason, typed.value) }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = Ink.bad),
                ) { Text(s.get(K.adminCloseConfirm), style = TypeScale.label) }
            },
            dismissButton = {
                TextButton(onClick = { closeReason = null }) {
                    // Cancel discards the stored reason without sending any close request.
                    Text(s.get(K.cancel), style = TypeScale.label)
                }
            },
        )
    }
}
