package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.HeadRequestRow
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.requests.InboxFilter

/**
 * Loads the department's request rows for the currently chosen filter.
 */
private suspend fun headRequestsListLoad(
    requests: HeadRequests,
    dept: String,
    filter: MutableState<InboxFilter>,
): List<HeadRequestRow> = requests.list(dept, filter.value)
