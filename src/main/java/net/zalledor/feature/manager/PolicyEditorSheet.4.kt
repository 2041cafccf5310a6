/*
 * Compose pieces for a policy editing sheet: a rounded tinted panel, a refusal line, the buttons
 * and body of a date picker dialog, and the save and clear-end-date actions. Shared state lives in
 * MutableState holders passed in from the caller and is read and written through currentDraft,
 * setDraft, setDialogOpen and setSaving. Confirming the picker turns the selection into a date
 * string, applies it with editor.setFrom and then closes the dialog. Saving and clearing raise the
 * saving flag, run the editor call in the given scope, and lower the flag again on every result
 * except Accepted.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ImpactView
import net.zalledor.shared.manager.PolicyDraft
import net.zalledor.shared.manager.PolicyEditor

/** Full-width rounded panel in the line colour that stacks its content. */
@Composable
private fun Well(content: @Composable () -> Unit) {
    // Clip comes before background so the fill follows the rounded corners, and padding comes last
    // so the content sits inside the fill.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(T.RSm))
            .background(Ink.line)
            .padding(T.S4),
        content = { content() },
    )
}

@Composable
private fun Refusal(text: String) {
    Row(verticalAlignment = Alignment.Top) {
        // The icon has no content description, so the caption text alone carries the message.
        Icon(NIcons.warn, contentDescription = null, modifier = Modifier.padding(top = 2.dp).size(15.dp), tint = Ink.bad)
        Spacer(Modifier.width(T.S2))
        Text(text, color = Ink.bad, style = TypeScale.caption)
    }
}

/** Moves the draft's start date to the impact view's safe date. */
private fun applySafeFrom(editor: PolicyEditor, impact: ImpactView, draftState: MutableState<PolicyDraft>) {
    val draft = currentDraft(draftState)
    // The !! throws if safeFrom is null, so this must only be called when the impact view has a
    // safe date.
    val floor = impact.safeFrom!!
    setDraft(draftState, editor.setFrom(draft, floor))
}

@Composable
private fun BuildConfirmButton(
    datePickerState: DatePickerState,
    editor: PolicyEditor,
    draftState: MutableState<PolicyDraft>,
    dialogOpenState: MutableState<Boolean>,
    s: Strings,
) {
    // Keyed on the picker state and editor, so the handler is rebuilt only when either changes; it
    // reads the selection at click time, not at composition.
    val confirmDate = remember(datePickerState, editor) {
        {
            // The picker reports UTC midnight in milliseconds; convert to whole days.
            datePickerState.selectedDateMillis?.let { millis ->
                val picked = LocalDate.fromEpochDays((millis / 86_400_000L).toInt())
                // Integer division drops the part of a day, so 172_800_000 ms becomes epoch day 2;
                // LocalDate.toString gives the ISO yyyy-MM-dd text that setFrom receives.
                setDraft(draftState, editor.setFrom(currentDraft(draftState), picked.toString()))
            }
            // The dialog closes even with no selection, and the draft is then left unchanged.
            setDialogOpen(dialogOpenState, false)
        }
    }
    TextButton(onClick = confirmDate) { Text(s[K.save]) }
}

@Composable
private fun BuildCancelButton(dialogOpenState: MutableState<Boolean>, s: Strings) {
    // Remembered with no keys, so one click handler is reused across recompositions.
    val dismiss = remember { { setDialogOpen(dialogOpenState, false) } }
    TextButton(onClick = dismiss) { Text(s[K.cancel]) }
}

@Composable
private fun ColumnScope.BuildDatePickerContent(datePickerState: DatePickerState) {
    // The ColumnScope receiver limits this to callers inside a Column.
    DatePicker(datePickerState)
}

/**
 * Saves the current draft, then dismisses only once the editor has accepted it.
 * On any other result saving is enabled again so the manager can act on it.
 */
private fun saveDraft(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    editor: PolicyEditor,
    toaster: Toaster,
    onDismiss: () -> Unit,
    onEditCompanyRole: () -> Unit,
    draftState: MutableState<PolicyDraft>,
) {
    // The flag is raised before launching, so it is already set while the save runs. On Accepted
    // it stays raised while the sheet is dismissed.
    setSaving(saving, true)
    scope.launch {
        // The draft is read inside the coroutine, so it is the value held when the save starts.
        when (val r = editor.save(currentDraft(draftState))) {
            is PolicyResult.Accepted -> { toaster.show(r.text); onDismiss() }
            is PolicyResult.Refused -> saving.value = false
            is PolicyResult.AgentLevel -> saving.value = false
            is PolicyResult.CompanyLevel -> { onEditCompanyRole(); saving.value = false }
        }
    }
}

/** Clears the policy's end date for [id], then dismisses or hands over to role editing. */
private fun dismissAfterSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    editor: PolicyEditor,
    id: String,
    toaster: Toaster,
    onDismiss: () -> Unit,
    onEditCompanyRole: () -> Unit,
) {
    // This follows the same flag and result handling as saveDraft, but it passes only the policy
    // id to clearUntil.
    setSaving(saving, true)
    scope.launch {
        when (val r = editor.clearUntil(id)) {
            is PolicyResult.Accepted -> { toaster.show(r.text); onDismiss() }
            is PolicyResult.Refused -> saving.value = false
            is PolicyResult.AgentLevel -> saving.value = false
            is PolicyResult.CompanyLevel -> { onEditCompanyRole(); saving.value = false }
        }
    }
}

/**
 * ConfirmButton is a plain alias that forwards every argument to BuildConfirmButton unchanged.
 */
@Composable
private fun ConfirmButton(
    datePickerState: DatePickerState,
    editor: PolicyEditor,
    draftState: MutableState<PolicyDraft>,
    dialogOpenState: MutableState<Boolean>,
    s: Strings,
) = BuildConfirmButton(datePickerState, editor, draftState, dialogOpenState, s)

/**
 * CancelButton forwards to BuildCancelButton, which only closes the dialog.
 */
@Composable
private fun CancelButton(dialogOpenState: MutableState<Boolean>, s: Strings) = BuildCancelButton(dialogOpenState, s)

/**
 * DatePickerContent keeps the ColumnScope receiver, so it must also be called within a Column.
 */
@Composable
private fun ColumnScope.DatePickerContent(datePickerState: DatePickerState) = BuildDatePickerContent(datePickerState)
