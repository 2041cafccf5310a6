/*
 * Returns cover offers for a department's shifts from covers, but only when the inbox filter is
 * Progress; every other filter yields an empty list.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

import net.zalledor.shared.requests.InboxFilter

/** Cover offers on this dept's shifts. */
suspend fun HeadRequests.listCovers(filter: InboxFilter, dept: String): List<JsonObject> {
    if (filter != InboxFilter.Progress) return emptyList()   // only the Progress filter carries covers
    return covers(dept)
}
