package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadRoster

/** Formats clock text with [HeadRoster.clockText]. */
internal fun shiftSheetClockFormatter(roster: HeadRoster): (String) -> String =
    { minute -> roster.clockText(minute) }
