/*
 * Pairs pending registrations with the raw department JSON objects, which only code in the same
 * module can see.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

data class ApprovalQueue(
    val pending: List<Registration>,
    internal val departments: List<JsonObject>,
)
