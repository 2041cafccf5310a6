package net.zalledor.feature.schedule

import net.zalledor.shared.schedule.WardData
import net.zalledor.shared.schedule.WardRoster

// Loads the ward data for the given department.
internal suspend fun loadWardData(roster: WardRoster, dept: String): WardData = roster.load(dept)
