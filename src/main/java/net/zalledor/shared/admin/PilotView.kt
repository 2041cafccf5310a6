package net.zalledor.shared.admin

import kotlinx.serialization.json.JsonObject

/** The pilot report, with its raw JSON kept for module-internal use. */
data class PilotView(
    val range: String?,
    val hospitalId: String?,
    val baseline: List<BaselineLine>,
    val entries: List<BaselineEntry>,
    val sections: List<PilotSection>,
    internal val raw: JsonObject,
)
