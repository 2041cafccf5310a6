/*
 * Fetches one department's leave requests through page, filtering by department_id and by the
 * state that LEAVE maps the inbox filter to.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject

import net.zalledor.shared.requests.InboxFilter

/** Leave requests scoped to this dept via department_id, paged. */
suspend fun HeadRequests.listLeave(dept: String, filter: InboxFilter): List<JsonObject> =
    page {
        // getValue throws when the filter has no entry in LEAVE.
        api.get(
            "/leave-requests",
            mapOf("department_id" to dept, "state" to HeadRequests.LEAVE.getValue(filter), "page_size" to "100"),
        )
    }
