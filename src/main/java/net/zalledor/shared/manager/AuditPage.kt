/*
 * One fetched page of raw audit rows and whether more follow.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

data class AuditPage(val rows: List<JsonObject>, val hasNext: Boolean)
