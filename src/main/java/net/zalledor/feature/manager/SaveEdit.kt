/*
 * saves the staged roster changes with the typed reason, flagging an override from the verdict,
 * then clears busy, shows any returned toast and calls saved; only a successful save dismisses.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.EditVerdict
import net.zalledor.shared.manager.LiveData
import net.zalledor.shared.manager.LiveRoster
import net.zalledor.shared.manager.RosterChange

/** persist the staged edit with its reason, toast the outcome, and close the flow on success. */
suspend fun saveEdit(
	roster: LiveRoster,
	data: LiveData,
	changes: List<RosterChange>,
	verdict: EditVerdict,
	toaster: Toaster,
	saved: () -> Unit,
	onDismiss: () -> Unit,
	reason: MutableState<String>,
	busy: MutableState<Boolean>,
) {
	// the verdict tells whether this save overrides a conflict
	val save = roster.save(data, changes, reason.value, verdict.overriding)
	busy.value = false
	save.toast?.let { toaster.show(it) }
	saved() // runs whatever the outcome
	// on failure the flow stays open, though saved has already run.
	if (save.ok) onDismiss()
}
