package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadRoster

/** Formats clock text with [HeadRoster.clockText], like [shiftSheetClockFormatter]. */
internal fun shiftSheetClockPreview(roster: HeadRoster): (String) -> String =
    { text -> roster.clockText(text) }
