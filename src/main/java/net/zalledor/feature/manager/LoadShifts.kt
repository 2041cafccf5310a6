package net.zalledor.feature.manager

import net.zalledor.shared.manager.HerShift
import net.zalledor.shared.manager.Workforce

/** List the employee's shifts on a ward. */
private suspend fun loadShifts(workforce: Workforce, ward: String, id: String): List<HerShift> =
    workforce.shifts(ward, id)
