/*
 * Asks the workforce for a conversation with the staff member and navigates to its messages route.
 */
package net.zalledor.feature.manager

import net.zalledor.design.Toaster
import net.zalledor.shared.manager.StaffRowView
import net.zalledor.shared.manager.Workforce

/** Open the direct conversation with one staff row, or show the error. */
internal suspend fun workforceScreenMessage(
    workforce: Workforce,
    row: StaffRowView,
    toaster: Toaster,
    open: (String) -> Unit,
) {
    val out = workforce.message(row.id)
    val conversationId = out.conversationId
    if (conversationId != null) {
        // Id 42 opens /messages/42; without an id only the optional error toast appears.
        open("/messages/$conversationId")
    } else {
        out.error?.let(toaster::show)
    }
}
