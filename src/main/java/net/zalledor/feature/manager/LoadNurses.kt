package net.zalledor.feature.manager

import net.zalledor.shared.manager.Deputy
import net.zalledor.shared.manager.DeputyNurse

/** List the nurses of a department that can be appointed. */
private suspend fun loadNurses(deputy: Deputy, dept: String): List<DeputyNurse> =
    deputy.nurses(dept)
