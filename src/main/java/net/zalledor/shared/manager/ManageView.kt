/*
 * Carries what a manager's management screen shows, along with the JSON object it was built from,
 * which is visible only inside this module.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

data class ManageView(
    val name: String,
    /** The manager's own management line. */
    val line: String,
    /** The closed notice from the backend, when postings are closed. */
    val closed: String?,
    /** The suspended state. */
    val suspended: Boolean,
    val postings: List<Posting>,
    internal val raw: JsonObject,
)
