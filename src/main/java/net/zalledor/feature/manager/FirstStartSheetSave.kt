/*
 * Runs the first-start choice for dept and iso through Setup, then shows any toast and closes the
 * sheet only when the result is ok.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Setup

internal suspend fun firstStartSheetSave(
    setup: Setup,
    dept: String,
    iso: String,
    toaster: Toaster,
    onDismiss: () -> Unit,
    saved: () -> Unit,
    busy: MutableState<Boolean>,
) {
    val t = setup.chooseFirstStart(dept, iso)
    // Reset before the ok check, so busy clears whether or not the save succeeded.
    busy.value = false
    t.toast?.let(toaster::show)
    if (t.ok) {
        onDismiss()
        saved()
    }
}
