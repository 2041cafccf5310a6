/*
 * Cancels a scheduled policy edit and clears the busy flag once the call returns; any toast is
 * shown whether or not it succeeded.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.PolicyEditor

/** Cancels the scheduled edit [id]; the editor closes when that succeeds. */
internal suspend fun cancelPolicy(
    editor: PolicyEditor, id: String,
    toaster: Toaster, onDismiss: () -> Unit, onSaved: () -> Unit,
    busyState: MutableState<Boolean>,
) {
    val outcome = editor.cancelScheduled(id)
    busyState.value = false
    outcome.toast?.let { toaster.show(it) }
    // Failure keeps the editor open.
    if (outcome.ok) { onDismiss(); onSaved() }
}
