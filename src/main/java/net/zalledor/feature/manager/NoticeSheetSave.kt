/*
 * Saves notice settings from the view plus the current lead and swap values, clears busy, shows
 * any toast and closes the sheet only when ok.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Setup
import net.zalledor.shared.manager.SetupView

internal suspend fun noticeSheetSave(
    setup: Setup,
    dept: String,
    view: SetupView,
    toaster: Toaster,
    onDismiss: () -> Unit,
    saved: () -> Unit,
    lead: MutableIntState,
    swap: MutableIntState,
    busy: MutableState<Boolean>,
) {
    // The lead and swap values are read once at call time, so later changes don't affect this
    // save.
    val r =
        setup.saveNotice(
            dept,
            view,
            lead.intValue,
            swap.intValue,
        )
    busy.value = false
    r.toast?.let(toaster::show)
    if (r.ok) {
        onDismiss()
        saved()
    }
}
