/*
 * Provides the shared pieces of the manager team screens: a labelled text field for the details
 * form, change handlers for the details draft (the read-only fact block for join sheets stands in
 * TeamScreens.15.kt), a save handler, and one-line setters for each screen's remembered state. Each change handler runs the
 * raw text through the matching Details input method and writes back a whole new draft built with
 * copy, so the other fields keep their values. The save handler sets the busy flag before it
 * launches the coroutine, so the sheet shows as busy before saveDetails starts. The setters only
 * assign values and never check them, so callers must keep indices and selections valid.
 */
package net.zalledor.feature.manager

import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.CountryFlag
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.DeputyNurse
import net.zalledor.shared.manager.DeputyWindow
import net.zalledor.shared.manager.Details
import net.zalledor.shared.manager.DetailsDraft
import net.zalledor.shared.manager.DetailsOriginal
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.manager.JoinRow
import net.zalledor.shared.manager.JoinSheet
import net.zalledor.shared.manager.StaffingShift

/**
 * Stacks the label, the field and a trailing gap. The field shows only the value the caller passes
 * back, so if onChange drops a keystroke the text stays as it was. When missing is true the field
 * is drawn in its error state and shows the required-field message under it.
 */
@Composable
private fun DetailsField(
    strings: Strings,
    label: String,
    value: String,
    missing: Boolean = false,
    digits: Boolean = false,
    onChange: (String) -> Unit,
) {
    Text(label, color = Ink.primary, style = TypeScale.label)
    Spacer(Modifier.height(T.s2))
    // onValueChange receives the raw text, and digits only changes the keyboard offered, so
    // filtering is left to the caller's onChange.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        isError = missing,
        // A red outline alone does not say what to fix, so spell it out.
        supportingText = if (missing) { { Text(strings.get(K.profileRequired)) } } else null,
        // Digit-only fields offer the numeric pad up front.
        keyboardOptions = if (digits) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(T.s4))
}


/**
 * Stores what nameInput returns, not the raw text. Callers must pass the current draft, because
 * copy starts from the draft given here; an older draft would undo edits made since.
 */
private fun onNameAChanged(draft: DetailsDraft, details: Details, state: MutableState<DetailsDraft>, it: String) { setDetailsDraft(state, draft.copy(nameA = details.nameInput(it))) }

/**
 * Works the same way as the first name field, writing nameB.
 */
private fun onNameBChanged(draft: DetailsDraft, details: Details, state: MutableState<DetailsDraft>, it: String) { setDetailsDraft(state, draft.copy(nameB = details.nameInput(it))) }

/**
 * Works the same way, writing nameC.
 */
private fun onNameCChanged(draft: DetailsDraft, details: Details, state: MutableState<DetailsDraft>, it: String) { setDetailsDraft(state, draft.copy(nameC = details.nameInput(it))) }

/**
 * The civil field is passed through civilInput before it is stored.
 */
private fun onCivilChanged(draft: DetailsDraft, details: Details, state: MutableState<DetailsDraft>, it: String) { setDetailsDraft(state, draft.copy(civil = details.civilInput(it))) }

/**
 * The employee field is passed through employeeInput before it is stored.
 */
private fun onEmployeeChanged(draft: DetailsDraft, details: Details, state: MutableState<DetailsDraft>, it: String) { setDetailsDraft(state, draft.copy(employee = details.employeeInput(it))) }

// Marks the sheet busy, then saves in the background.
private fun onSaveClicked(scope: CoroutineScope, state1: MutableState<Boolean>, function: (Uri, String?, Details.SaveResult) -> Unit, original1: DetailsOriginal, draft: DetailsDraft, toaster: Toaster, function1: () -> Unit, function2: () -> Unit, state2: MutableState<Boolean>, ) { setDetailsBusy(state1, true); scope.launch {
                        // The save runs in the given scope, so it is cancelled if that scope is
                        // cancelled. saveDetails receives the same busy flag that was just set,
                        // along with the second Boolean state.
                        saveDetails(function, original1, draft, toaster, function1, function2, state1, state2) } }

// Setters for the screens' remembered state.

private fun setPage(state: MutableIntState, i: Int) { state.intValue = i }

/**
 * The workforce and employee search and filter setters store the text exactly as given, with no
 * trimming.
 */
private fun setWorkforceSearch(state: MutableState<String>, s: String) { state.value = s }

private fun setWorkforceFilter(state: MutableState<String>, s: String) { state.value = s }

private fun setEmployeeSearch(state: MutableState<String>, s: String) { state.value = s }

private fun setEmployeeFilter(state: MutableState<String>, s: String) { state.value = s }

private fun setPoliciesSearch(state: MutableState<String>, s: String) { state.value = s }

/**
 * The page and step setters do not check the index, so the caller must keep it within the pages
 * that exist.
 */
private fun setPoliciesPage(state: MutableIntState, i: Int) { state.intValue = i }

private fun setStaffingPage(state: MutableIntState, i: Int) { state.intValue = i }

private fun setStaffingShift(state: MutableState<StaffingShift>, shift: StaffingShift) { state.value = shift }

private fun setStaffingTab(state: MutableIntState, i: Int) { state.intValue = i }

/**
 * Replaces the whole selection, so adding one id means passing the old set plus that id.
 */
private fun setStaffingSelection(state: MutableState<Set<String>>, set: Set<String>) { state.value = set }

private fun setStaffingEditStep(state: MutableIntState, i: Int) { state.intValue = i }

private fun setStaffingEditText(state: MutableState<String>, s: String) { state.value = s }

private fun setDeputyWindow(state: MutableState<DeputyWindow>, window: DeputyWindow) { state.value = window }

private fun setDeputyPage(state: MutableIntState, i: Int) { state.intValue = i }

private fun setAppointText(state: MutableState<String>, s: String) { state.value = s }

/**
 * Takes a nurse that cannot be null, so this setter can set a nurse but never clear one.
 */
private fun setAppointNurse(state: MutableState<DeputyNurse?>, nurse: DeputyNurse) { state.value = nurse }

private fun setAppointStart(state: MutableState<LocalDate>, date: LocalDate) { state.value = date }

private fun setAppointEnd(state: MutableState<LocalDate>, date: LocalDate) { state.value = date }

/**
 * The Boolean can be null, which gives three states: true, false and null.
 */
private fun setAppointConfirmed(state: MutableState<Boolean?>, b: Boolean?) { state.value = b }

private fun setAppointStep(state: MutableIntState, i: Int) { state.intValue = i }

private fun setJoinQuery(state: MutableState<String>, s: String) { state.value = s }

/**
 * Only accepts a list that is not null, so it cannot put the rows back to null.
 */
private fun setJoinRows(state: MutableState<List<JoinRow>?>, list: List<JoinRow>) { state.value = list }

private fun setJoinPage(state: MutableIntState, i: Int) { state.intValue = i }

/**
 * Like the rows setter, it can record a failure but cannot clear one.
 */
private fun setJoinFailure(state: MutableState<Load.Failed?>, failed: Load.Failed) { state.value = failed }

private fun setJoinTab(state: MutableIntState, i: Int) { state.intValue = i }

/**
 * Passing null clears the sheet.
 */
private fun setJoinSheet(state: MutableState<JoinSheet?>, sheet: JoinSheet?) { state.value = sheet }

private fun setDetailsTab(state: MutableIntState, i: Int) { state.intValue = i }

private fun setDetailsDraft(state: MutableState<DetailsDraft>, draft: DetailsDraft) { state.value = draft }

private fun setDetailsName(state: MutableState<String>, s: String) { state.value = s }

/**
 * Marked internal, unlike the others, so code elsewhere in the module can set this text.
 */
internal fun setDetailsText(state: MutableState<String>, s: String) { state.value = s }
