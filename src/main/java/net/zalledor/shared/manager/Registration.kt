/*
 * A registration's parsed fields, kept alongside the backend object they came from.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

data class Registration(
    val id: String,
    val name: String,
    val email: String,
    val claim: String,
    val facts: List<JoinFact>,
    /** The backend's raw object. */
    internal val raw: JsonObject,
)
