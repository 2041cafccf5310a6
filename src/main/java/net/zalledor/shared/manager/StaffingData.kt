package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

/**
 * The raw data behind a staffing page: the raw requirement rows and the raw templates.
 */
class StaffingData(
    internal val requirements: List<JsonObject>,
    internal val templates: List<JsonObject>,
)
