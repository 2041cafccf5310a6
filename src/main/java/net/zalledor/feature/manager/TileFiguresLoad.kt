package net.zalledor.feature.manager

import net.zalledor.shared.manager.FiguresView
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterTile

/** Loads one tile's figures from the roster. */
internal suspend fun loadTileFigures(roster: HeadRoster, tile: RosterTile): FiguresView =
    roster.figures(tile.id)
