package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

/** One shift row on the board — headcount plus the rules pinned to it. */
data class StaffingShift(
    val templateId: String,
    val code: String,
    val name: String,
    val time: String,
    val headcount: Int?,
    val rules: List<StaffRule>,
    /** The raw requirement rows behind the headcount. */
    internal val raw: List<JsonObject>,
)
