/*
 * Builds a peer's presence from a JSON element, leaving a field null when it is absent or
 * unreadable instead of failing.
 */
package net.zalledor.shared.messaging

import kotlin.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

data class PeerPresence(val online: Boolean? = null, val lastSeenAt: Instant? = null) {
    companion object {
        internal fun from(e: JsonElement): PeerPresence {
            // When no object is obtained from the element, both fields stay null.
            val o: JsonObject = obj(e) ?: return PeerPresence(null, null)
            // Online is set only for the exact strings true or false; values such as 1 or TRUE
            // give null.
            return PeerPresence(
                online = (o["online"] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull(),
                lastSeenAt = time(o, "last_seen_at"),
            )
        }
    }
}
