package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

import net.zalledor.shared.requests.InboxFilter

/** Roster requests on this dept. */
suspend fun HeadRequests.listRoster(dept: String, filter: InboxFilter): List<JsonObject> =
    nurseItems(dept, filter)
