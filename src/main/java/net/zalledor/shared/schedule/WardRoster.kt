/*
 * Lenient readers for JSON object fields: a missing key or a value that is not a primitive gives
 * null or false instead of an exception.
 */
package net.zalledor.shared.schedule

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

// Raw-JSON accessors: "a string field" and "a boolean field".

val text: JsonObject.(String) -> String? = { key ->
    (this[key] as? JsonPrimitive)?.contentOrNull }

/**
 * The string "true" also counts as true, because booleanOrNull parses the content.
 */
val flag: JsonObject.(String) -> Boolean = { key ->
    (this[key] as? JsonPrimitive)?.booleanOrNull == true }
