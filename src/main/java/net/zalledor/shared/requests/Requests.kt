/*
 * Turns a JSON file list into FileRef values and adds typed field lookups to JsonObject. A
 * non-array input, or a non-object entry, is skipped and never fails.
 */
package net.zalledor.shared.requests

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

// Attachment refs: a medical attachment is viewable only by the owner or with the
// medical-view grant; any other attachment is always viewable.

fun fileRefsOf(files: JsonElement?, mine: Boolean, canViewMedical: Boolean): List<FileRef> =
    (files as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { o ->
        val medical = o.str("classification") == "MEDICAL"
        // The display name falls back from filename to name to id, and is empty if all three are
        // absent. A missing content_type counts as not an image.
        FileRef(
            id = o.str("id") ?: "",
            name = o.str("filename") ?: o.str("name") ?: o.str("id") ?: "",
            medical = medical,
            image = (o.str("content_type") ?: "").startsWith("image/"),
            open = !medical || mine || canViewMedical,
        )
    }

/**
 * These return null when the key is absent, the value is a JSON null, or it is an object or array.
 * num also gives null for non-numeric text.
 */
val str: JsonObject.(String) -> String? = { key -> (this[key] as? JsonPrimitive)?.contentOrNull }
val num: JsonObject.(String) -> Double? = { key -> (this[key] as? JsonPrimitive)?.doubleOrNull }
val bool: JsonObject.(String) -> Boolean? = { key -> (this[key] as? JsonPrimitive)?.booleanOrNull }
