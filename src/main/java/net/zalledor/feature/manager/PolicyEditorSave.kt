/*
 * Sends the draft held in state to the editor and clears the busy flag once save returns. On
 * success it toasts and closes; otherwise the editor stays open with any returned draft.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.PolicyDraft
import net.zalledor.shared.manager.PolicyEditor

/** Saves the current draft. On success the outcome is shown and the editor
 * closes; otherwise the returned draft, if any, replaces the current one. */
internal suspend fun savePolicy(
    editor: PolicyEditor,
    toaster: Toaster,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    draftState: MutableState<PolicyDraft>,
    busyState: MutableState<Boolean>,
) {
    val draft = draftState.value
    val outcome = editor.save(draft)
    busyState.value = false
    // onDismiss runs before onSaved; a failure with no returned draft leaves the state untouched.
    if (outcome.ok) {
        toaster.show(listOfNotNull(outcome.toast, outcome.detail).joinToString("\n"))
        onDismiss()
        onSaved()
    } else outcome.draft?.let { draftState.value = it }
}
