/*
 * Reorders rank rows through the roster, then saves that new order for the department.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RankRow
import net.zalledor.shared.requests.Answer

/** Saves the rank order with the row at [from] moved to [to] and returns the roster answer. */
internal suspend fun saveMovedRanks(
    roster: HeadRoster,
    dept: String,
    rows: List<RankRow>,
    from: Int,
    to: Int,
): Answer {
    val moved = roster.moved(rows, from, to)
    // Only the reordered list is saved, so the stored ranks follow the completed drag.
    return roster.saveRanks(dept, moved)
}
