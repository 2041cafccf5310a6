/*
 * Copies the selected entries into a weekday for a department and bumps a reload counter when the
 * copy succeeds.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Staffing

private suspend fun staffingScreenCopy(
    staffing: Staffing,
    dept: String,
    weekday: String,
    toaster: Toaster,
    picked: MutableState<Set<String>>,
    bump: MutableIntState,
) {
    val out = staffing.copy(dept, weekday, picked.value.toList())
    out.toast?.let(toaster::show)
    // The toast shows either way, but only success triggers the reload.
    if (out.ok) bump.intValue = bump.intValue + 1
}
