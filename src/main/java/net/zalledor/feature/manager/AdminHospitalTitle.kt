/*
 * Sets the title state to the card name of a hospital view the caller has already loaded, fetching
 * nothing itself.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.admin.HospitalView

/** Refreshes the detail title from an already loaded hospital view. */
internal suspend fun CoroutineScope.syncHospitalTitle(
    view: HospitalView,
    titleState: MutableState<String>,
) {
    titleState.value = view.card.name
}
