package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

import net.zalledor.shared.requests.InboxFilter

/** In-roster requests on this dept, paged. */
suspend fun HeadRequests.listInRoster(dept: String, filter: InboxFilter): List<JsonObject> =
    page { api.get("/departments/$dept/in-roster-requests", mapOf("state" to HeadRequests.ROSTER.getValue(filter))) }
