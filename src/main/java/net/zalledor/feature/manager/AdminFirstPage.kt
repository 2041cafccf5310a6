/*
 * Hands the paged admin list's first-page load to pagedGo, passing on the page counter, the fetch
 * function and the item, error and loading states unchanged.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.l10n.Strings

/** Runs the paged admin list's shared loader with its flag set. */
internal suspend fun CoroutineScope.loadFirstPage(
    strings: Strings,
    page: MutableIntState,
    fetch: suspend (Int) -> Pair<List<Any>, Boolean>,
    items: MutableState<List<Any>>,
    hasNext: MutableState<Boolean>,
    failure: MutableState<Load.Failed?>,
    loading: MutableState<Boolean>,
    more: MutableState<Boolean>,
) {
    // The trailing true is the flag the summary mentions, and the other arguments keep their
    // order.
    pagedGo(
        strings,
        page,
        fetch,
        items,
        hasNext,
        failure,
        loading,
        more,
        true,
    )
}
