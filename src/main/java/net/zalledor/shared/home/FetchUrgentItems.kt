/*
 * Internal fetch behind attemptUrgentItems.
 */
package net.zalledor.shared.home

import kotlinx.serialization.builtins.ListSerializer
import net.zalledor.shared.api.ApiClient

/** Urgent / needs-attention items for the current employee. */
internal suspend fun fetchUrgentItems(api: ApiClient): List<UrgentItem> {
    val raw = api.get("/employees/me/urgent")
    // An empty array gives an empty list; one bad element fails the whole decode.
    return homeJson.decodeFromJsonElement(ListSerializer(UrgentItem.serializer()), raw)
}
