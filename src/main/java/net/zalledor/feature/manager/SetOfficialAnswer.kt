package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RankRow
import net.zalledor.shared.requests.Answer

/** Sets the official flag of one rank row. */
internal suspend fun setOfficialAnswer(
    roster: HeadRoster,
    dept: String,
    row: RankRow,
    v: Boolean,
): Answer = roster.setOfficial(dept, row.employeeId, v)
