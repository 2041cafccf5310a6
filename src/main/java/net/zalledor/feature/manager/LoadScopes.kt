package net.zalledor.feature.manager

import net.zalledor.shared.admin.PilotHospital
import net.zalledor.shared.admin.PilotStats

// Load the hospitals the pilot stats can be scoped to.
suspend fun loadScopes(stats: PilotStats): List<PilotHospital> = stats.scopes()
