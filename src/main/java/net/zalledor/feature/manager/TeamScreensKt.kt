/*
 * Thin readers and setters wrap the Compose state holders for the join-request list, and
 * fetchJoinRequests drives them. It picks a page number, asks requests.page for that page of the
 * current query through load, and on success writes the rows, the page number and hasNext, and
 * clears the failure. The loading flag is cleared at the end whatever the outcome, and nothing
 * here sets it to true.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.JoinRequests
import net.zalledor.shared.manager.JoinRow
import net.zalledor.shared.manager.JoinSheet

// This file shows part 16 of 23 of the top-level functions in TeamScreensKt. This part holds
// join request state readers and setters, and the suspending fetch that loads a page of join requests.
// Used here, declared in other parts:
// private fun joinRequestsQuery(state: MutableState<String>): String
// private fun joinRequestsRows(state: MutableState<List<JoinRow>>): List<JoinRow>
// private fun joinRequestsPageNumber(state: MutableIntState): Int
// private fun setJoinRequestsHasNext(state: MutableState<Boolean>, value: Boolean)
// private fun setJoinRequestsRows(state: MutableState<List<JoinRow>>, rows: List<JoinRow>)
// private fun setJoinRequestsPage(state: MutableIntState, value: Int)
// private fun setJoinRequestsFailed(state: MutableState<Load.Failed?>, failed: Load.Failed?)
private fun joinRequestsLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setJoinRequestsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun joinRequestsFailed(state: MutableState<Load.Failed?>): Load.Failed? = state.value

internal fun joinRequestsIntValue(state: MutableIntState): Int = state.intValue

private fun joinSheet(state: MutableState<JoinSheet?>): JoinSheet? = state.value

// Loads the first page, or the page after the current one when more is set, and appends or replaces the rows.
internal suspend fun fetchJoinRequests(
        strings: Strings,
        pageState: MutableIntState,
        requests: JoinRequests,
        queryState: MutableState<String>,
        rowsState: MutableState<List<JoinRow>>,
        hasNextState: MutableState<Boolean>,
        failedState: MutableState<Load.Failed?>,
        loadingState: MutableState<Boolean>,
        more: Boolean,
    ) {
        // With the stored page at 3 and more true, page 4 is requested. With more false, the fetch
        // always restarts at page 1.
        val page = if (more) joinRequestsPageNumber(pageState) + 1 else 1
        when (val result = load(strings) { requests.page(joinRequestsQuery(queryState), page) }) {
            is Load.Ready -> {
                // Appending keeps the rows of earlier pages. A fresh load replaces the whole list,
                // so rows from a previous query are dropped.
                setJoinRequestsRows(
                    rowsState,
                    if (more) joinRequestsRows(rowsState) + result.value.rows else result.value.rows,
                )
                // The page number is stored only on success, so a failed load with more set asks
                // for the same page again next time.
                setJoinRequestsPage(pageState, page)
                setJoinRequestsHasNext(hasNextState, result.value.hasNext)
                setJoinRequestsFailed(failedState, null)
            }
            is Load.Failed -> setJoinRequestsFailed(failedState, result)
            // A Loading result changes no state except the loading flag below.
            Load.Loading -> Unit
        }
        // This runs after all three outcomes of load, so a failure also ends the loading state.
        setJoinRequestsLoading(loadingState, false)
    }
