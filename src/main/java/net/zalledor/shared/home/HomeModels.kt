/*
 * Shared Json decoder for home models that tolerates unknown and mismatched fields.
 */
package net.zalledor.shared.home

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/** Lenient decoder with snake_case property names. */
val homeJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Null or unknown enum values for non-nullable properties fall back to their declared
    // defaults.
    coerceInputValues = true
    namingStrategy = JsonNamingStrategy.SnakeCase
}
