/*
 * Holds thin Compose state accessors and a coroutine helper for account sheet requests. The helper
 * raises a busy flag, awaits the answer, then shows any toast. It then either refreshes and
 * dismisses, or increments a retry counter.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Toaster
import net.zalledor.shared.admin.OptHospital
import net.zalledor.shared.admin.OptJob
import net.zalledor.shared.admin.OptWard
import net.zalledor.shared.requests.Answer

/**
 * Each accessor only reads or writes the state's value, with no extra logic.
 */
private fun readAgainCount(state: MutableIntState) = state.intValue
private fun readBusy(state: MutableState<Boolean>) = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText(state: MutableState<String>) = state.value
private fun readHospitalWard(state: MutableState<Pair<OptHospital, OptWard>>) = state.value
private fun readJob(state: MutableState<OptJob>) = state.value
private fun readLabel(state: MutableState<String>) = state.value

/** Run a sheet request in the scope; refresh and close on success, bump the retry counter on a refusal. */
private fun CoroutineScope.accountSheetRun(
    busy: MutableState<Boolean>, toast: Toaster, onChanged: () -> Unit,
    onDismiss: () -> Unit, again: MutableIntState, call: suspend () -> Answer,
) {
    // Set before launch, so the busy flag is already true when this function returns.
    busy.value = true
    launch {
        val answer = call()
        busy.value = false
        answer.toast?.let { toast.show(it) }
        // onChanged runs before onDismiss. An answer that is neither ok nor a refusal leaves the
        // sheet open with only its toast.
        if (answer.ok) { onChanged(); onDismiss() }
        else if (answer.refusal != null) again.intValue += 1
    }
}
