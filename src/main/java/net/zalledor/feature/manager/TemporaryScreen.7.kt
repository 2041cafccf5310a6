package net.zalledor.feature.manager

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.zalledor.design.ConfirmDialog
import net.zalledor.design.NSheet
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.manager.TemporaryView
import net.zalledor.shared.requests.Answer

/** Runs when the delete dialog is confirmed: closes it and deletes the current draft. */
private fun confirmDelete(
    scope: CoroutineScope,
    deleteDialogState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    temporary: Temporary,
    draftState: MutableState<ItemDraft>,
    toaster: Toaster,
    onDone: () -> Unit,
) {
    // Hiding the dialog first means it leaves the screen on the next recomposition while the
    // delete request runs.
    setDeleteDialogShown(deleteDialogState, false)
    // The draft is read once here, so the id sent to the store is the one current at confirmation,
    // even if draftState changes later.
    val draft = draftValue(draftState)
    // Saving is set before the coroutine starts, and afterSave clears it once the store call has
    // returned its Answer.
    setFlag(savingState, true)
    // The delete runs in the composition's coroutine scope, and its Answer goes to afterSave. On
    // success afterSave calls onDone, which ItemSheet passes as onSaved.
    scope.launch { afterSave(toaster, onDone, savingState, temporary.store.delete(draft.id)) }
}

/** Bottom sheet for one item, with a stacked edit sheet and a delete confirmation. */
@Composable
private fun ItemSheet(
    temporary: Temporary,
    strings: Strings,
    department: String,
    view: TemporaryView,
    draft: ItemDraft,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Keyed on draft: when the caller passes a different draft, both the local copy and the
    // opening month are rebuilt from it, dropping edits held only in draftState.
    val draftState = remember(draft) { mutableStateOf(draft) }
    val monthState = remember(draft) { mutableStateOf(temporary.openingMonth(view, draft)) }
    // These holders have no key, so they keep their values across a change of draft and reset only
    // when ItemSheet leaves composition.
    val savingState = remember { mutableStateOf(false) }
    val editSheetState = remember { mutableStateOf(false) }
    val deleteDialogState = remember { mutableStateOf(false) }
    val flagState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    val style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold)
    // With skipPartiallyExpanded set to true, the sheet opens fully instead of stopping at half
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss = onDismiss, sheetState = sheetState) {
        // sheetContent receives the shared state holders and this sheet's scope. Its writes to
        // draftState, editSheetState, deleteDialogState and savingState drive the edit sheet and
        // dialog composed below.
        sheetContent(
            temporary, strings, style, draftState, view, monthState, scope, toaster, onSaved,
            department, flagState, editSheetState, savingState, deleteDialogState, this,
        )
    }
    // Edit sheet shown on top of the item sheet.
    if (isEditSheetShown(editSheetState)) {
        // Dismissing only clears editSheetState. draftState stays as editContent left it.
        NSheet(onDismiss = { setEditSheetShown(editSheetState, false) }) {
            editContent(strings, view, draftState, temporary, editSheetState, this)
        }
    }
    // The dialog is composed only while deleteDialogState is true. Cancel clears that flag and
    // leaves the draft and saving flag untouched.
    if (isDeleteDialogShown(deleteDialogState)) {
        ConfirmDialog(
            title = strings.get(K.temporaryDeleteTitle),
            body = strings.get(K.temporaryDeleteBody),
            confirmLabel = strings.get(K.temporaryDelete),
            cancelLabel = strings.get(K.cancel),
            destructive = true,
            onConfirm = {
                confirmDelete(scope, deleteDialogState, savingState, temporary, draftState, toaster, onSaved)
            },
            onDismiss = { setDeleteDialogShown(deleteDialogState, false) },
        )
    }
}

/**
 * draftValue is internal, unlike the other accessors, so other code in the module can read a draft
 * holder through it.
 */
internal fun draftValue(state: MutableState<ItemDraft>) = state.value
private fun stringValue(state: MutableState<String>) = state.value
private fun flagValue(state: MutableState<Boolean>) = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isEditSheetShown(state: MutableState<Boolean>) = state.value
private fun setEditSheetShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isDeleteDialogShown(state: MutableState<Boolean>) = state.value
private fun setDeleteDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isSheetFlagShown(state: MutableState<Boolean>) = state.value
private fun setSheetFlagShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Clears the saving flag, shows the answer's toast if any, and calls [onDone] on success. */
internal fun afterSave(
    toaster: Toaster,
    onDone: () -> Unit,
    savingState: MutableState<Boolean>,
    answer: Answer,
) {
    // The flag is cleared first whatever the outcome, so a failed answer also leaves the saving
    // state.
    setFlag(savingState, false)
    val toast = answer.toast
    // A toast is shown for any answer that carries one, whether ok is true or false.
    if (toast != null) {
        toaster.show(toast)
    }
    // For example, ok true with a toast shows the toast and then calls onDone, while ok false with
    // no toast does nothing beyond clearing the flag.
    if (answer.ok) {
        onDone()
    }
}
