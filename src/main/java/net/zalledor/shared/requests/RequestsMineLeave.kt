/*
 * Fetches the signed-in user's own leave requests as JSON rows, asking for at most one page of
 * 100.
 */
package net.zalledor.shared.requests

import kotlinx.serialization.json.JsonObject

/**
 * The signed-in employee's own leave requests: `GET /leave-requests?mine=true`, with the
 * state taken from [Requests.LEAVE_STATES] for the given filter.
 */
internal suspend fun Requests.mineLeave(filter: InboxFilter): List<JsonObject> = kind {
    // getValue throws if LEAVE_STATES has no entry for the filter, so every InboxFilter needs a
    // mapping there.
    rows(api.get("/leave-requests", mapOf("mine" to "true", "page_size" to "100", "state" to Requests.LEAVE_STATES.getValue(filter))))
}
