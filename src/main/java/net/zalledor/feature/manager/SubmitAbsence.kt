/*
 * records the absence kind and note read from state, clears busy once the call returns, shows any
 * returned toast, and on success dismisses before signalling recorded.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.LiveRoster

/** record one absence, toast the outcome, and on success collapse the flow. */
suspend fun submitAbsence(
	roster: LiveRoster,
	assignmentId: String,
	toaster: Toaster,
	onDismiss: () -> Unit,
	recorded: () -> Unit,
	kind: MutableState<String>,
	note: MutableState<String>,
	busy: MutableState<Boolean>,
) {
	val rec = roster.recordAbsence(assignmentId, kind.value, note.value)
	busy.value = false
	rec.toast?.let { toaster.show(it) }
	// a failed record keeps the flow open and skips recorded.
	if (rec.ok) {
		onDismiss()
		recorded()
	}
}
