/*
 * Clears the refreshing flag based on the state of the reloaded request detail.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.HeadRequestView

/**
 * Ends a manual refresh once the reload is no longer loading.
 */
private suspend fun headRequestRefreshEnd(
    v: Load<HeadRequestView>,
    refreshing: MutableState<Boolean>,
) {
    // Any state other than Loading ends the refresh; while loading, the flag keeps its current
    // value.
    if (v !is Load.Loading) refreshing.value = false
}
