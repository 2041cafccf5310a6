/*
 * Delegates to joinRequestsScreenFetch with every state holder passed through unchanged and only
 * reset forced to true.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.JoinRequests
import net.zalledor.shared.manager.JoinRow

/** Fetch again with the reset flag set. */
private suspend fun joinRequestsScreenReload(
    strings: Strings,
    page: MutableIntState,
    requests: JoinRequests,
    state: MutableState<String>,
    rows: MutableState<List<JoinRow>>,
    hasNext: MutableState<Boolean>,
    failure: MutableState<Load.Failed?>,
    loading: MutableState<Boolean>,
) {
    // Pass the screen's own holders, because the fetch writes its results into them rather than
    // returning anything.
    joinRequestsScreenFetch(strings, page, requests, state, rows, hasNext, failure, loading, reset = true)
}
