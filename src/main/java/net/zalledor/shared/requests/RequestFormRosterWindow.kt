/*
 * Loads the roster-request window and converts it with window; a Forbidden failure returns null
 * instead of an error.
 */
package net.zalledor.shared.requests

import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.api.Failure

internal suspend fun RequestForm.rosterWindow(): RosterWindow? {
    return try {
        window((api.get("/employees/me/roster-requests/window") as JsonObject))
    } catch (_: Failure.Forbidden) {
        null
    }
}
