/*
 * Clears the refreshing flag based on the state of the reloaded request list.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.HeadRequestRow

/**
 * Ends a manual refresh once the reload is no longer loading.
 */
private suspend fun headRequestsRefreshEnd(
    d: Load<List<HeadRequestRow>>,
    refreshing: MutableState<Boolean>,
) {
    // Every non-Loading state ends the refresh, so a failed reload stops it too.
    if (d !is Load.Loading) refreshing.value = false
}
