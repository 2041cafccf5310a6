package net.zalledor.feature.requests

import net.zalledor.shared.requests.LeaveDetailView
import net.zalledor.shared.requests.Requests

/** One leave request by its id. */
suspend fun loadLeaveDetail(
    requests: Requests,
    id: String,
): LeaveDetailView? = requests.leave(id)
