/*
 * Fetches the signed-in user's own swap requests as JSON rows, asking for at most one page of 100.
 */
package net.zalledor.shared.requests

import kotlinx.serialization.json.JsonObject

/**
 * The signed-in employee's own swap requests: `GET /swap-requests?mine=true`, with the
 * state taken from [Requests.SWAP_STATES] for the given filter.
 */
internal suspend fun Requests.mineSwaps(filter: InboxFilter): List<JsonObject> = kind {
    // getValue throws if SWAP_STATES has no entry for the filter, so every InboxFilter needs a
    // mapping there.
    rows(api.get("/swap-requests", mapOf("mine" to "true", "page_size" to "100", "state" to Requests.SWAP_STATES.getValue(filter))))
}
