/*
 * The other copy of pagedGo: it counts pages from zero, while the server's pages start at one.
 * Paged, which called it, now stands in AdminScreens.9.kt over the copy there; this one stays out
 * of the build.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import net.zalledor.shared.l10n.Strings

/** Fetches the first page, or the next one when [append] is set. */
private suspend fun <R> pagedGo(
    s: Strings,
    pg: MutableIntState,
    fetch: suspend (Int) -> Pair<List<R>, Boolean>,
    items: MutableState<List<R>>,
    more: MutableState<Boolean>,
    failure: MutableState<Load.Failed?>,
    loading: MutableState<Boolean>,
    failedAppend: MutableState<Boolean>,
    append: Boolean,
) {
    // With pg at 2, an append fetches page 3, while a reload always fetches page 0.
    val nextPage = if (append) pg.intValue + 1 else 0
    try {
        val (rows, hasNext) = fetch(nextPage)
        // The page index is stored only after fetch returns, so a failed append leaves it
        // unchanged and a retry asks for the same page again.
        pg.intValue = nextPage
        items.value = if (append) items.value + rows else rows
        more.value = hasNext
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed append keeps the rows already shown and only flags the append, while a failed
        // first page sets failure with a message from s.
        if (append) failedAppend.value = true
        else failure.value = Load.Failed(s.message(e), true)
    }
    // Reached after both success and ordinary failure, so the loading indicator clears either way.
    loading.value = false
}
