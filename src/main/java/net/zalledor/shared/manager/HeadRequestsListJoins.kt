package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

import net.zalledor.shared.requests.InboxFilter

/** Worker-join (verification) requests, paged. */
suspend fun HeadRequests.listJoins(filter: InboxFilter): List<JsonObject> =
    page { api.get("/verification-requests", mapOf("state" to HeadRequests.PLAIN.getValue(filter), "page_size" to "100")) }
