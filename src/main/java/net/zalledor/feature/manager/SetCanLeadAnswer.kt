package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RankRow
import net.zalledor.shared.requests.Answer

/** Sets the can-lead flag of one rank row. */
internal suspend fun setCanLeadAnswer(
    roster: HeadRoster,
    dept: String,
    row: RankRow,
    v: Boolean,
): Answer = roster.setCanLead(dept, row.employeeId, v)
