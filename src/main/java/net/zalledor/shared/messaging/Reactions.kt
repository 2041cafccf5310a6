/*
 * Holds the server's reaction summary and builds it from a JSON blob, keeping the usable top rows
 * and defaulting missing fields.
 */
package net.zalledor.shared.messaging

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Reactions as the server sends them: the top emoji with their counts, your own reaction in
 * [mine], and the [total].
 */
data class Reactions(
    val top: List<Pair<String, Int>> = emptyList(),
    val mine: String? = null,
    val total: Int = 0,
) {
    /**
     * Top rows don't count here, so a total of 0 with no own reaction is empty.
     */
    val isEmpty: Boolean get() = total == 0 && mine == null

    companion object {
        /**
         * Parse the `reactions` blob — `{top: [[emoji, count], ...], total, mine}`. Anything that
         * isn't an object gives empty reactions.
         */
        internal fun from(e: JsonElement?): Reactions {
            val o = obj(e) ?: return Reactions()
            val rows = (o["top"] as? JsonArray).orEmpty()
            // Rows that aren't arrays or have fewer than two entries are skipped.
            val top = rows.mapNotNull { row ->
                val pair = row as? JsonArray ?: return@mapNotNull null
                if (pair.size < 2) return@mapNotNull null
                val emoji = (pair[0] as JsonPrimitive).content
                // A count that isn't an int becomes 0, and the row is kept.
                val count = (pair[1] as? JsonPrimitive)?.intOrNull ?: 0
                emoji to count
            }
            // A missing total reads as 0.
            return Reactions(top, str(o, "mine"), int(o, "total") ?: 0)
        }
    }
}
