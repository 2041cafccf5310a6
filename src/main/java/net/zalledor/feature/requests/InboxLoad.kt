package net.zalledor.feature.requests

import androidx.compose.runtime.MutableState
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.requests.RequestCardView
import net.zalledor.shared.requests.Requests

/** The member's requests under the current filter. */
suspend fun loadInbox(
    requests: Requests,
    filter: MutableState<InboxFilter>,
): List<RequestCardView> = requests.mine(filter.value)
