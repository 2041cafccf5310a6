package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

/** One row the manager can act on in the Requests Inbox. `d` is the raw backend object. */
data class HeadRequestItem(
    val kind: String,
    val id: String,
    val whenDay: String,
    val d: JsonObject,
)
