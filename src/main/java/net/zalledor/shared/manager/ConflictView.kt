package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

/** One conflict entry; [raw] keeps the original JSON object. */
data class ConflictView(
    val key: String,
    val name: String?,
    val what: String,
    val actual: String,
    val required: String,
    val date: String?,
    val shiftCode: String?,
    val granted: String?,
    val grantedReason: String?,
    val gap: Boolean,
    val stranded: Boolean,
    val overridable: Boolean,
    val askBody: String,
    internal val raw: JsonObject,
)
