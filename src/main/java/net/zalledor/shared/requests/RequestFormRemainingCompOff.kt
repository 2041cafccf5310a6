/*
 * Reads the remaining comp-off days from the balances endpoint, and falls back to zero on any
 * failure except coroutine cancellation.
 */
package net.zalledor.shared.requests

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

/** Remaining comp-off from /employees/me/balances; 0 when it can't be read. */
internal suspend fun RequestForm.remainingCompOff(): Double = try {
    val body = api.get("/employees/me/balances")
    ((body as? JsonObject)?.get("comp_off") as? JsonObject)?.num("remaining") ?: 0.0
} catch (cancelled: CancellationException) {
    // Rethrown so that cancelling the caller still stops it instead of yielding zero.
    throw cancelled
} catch (_: Throwable) {
    0.0
}
