/*
 * Builds a JSON object whose only key is reason, holding the given text as a string.
 */
@file:JvmName("GenerationKt")

package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A request body carrying a single `reason` field. */
fun reasonBody(reason: String): JsonObject = buildJsonObject {
    put("reason", reason)
}
