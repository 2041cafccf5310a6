package net.zalledor.feature.manager

import net.zalledor.shared.manager.EmployeeView
import net.zalledor.shared.manager.Workforce

/** One employee's workforce profile. */
private suspend fun loadEmployee(workforce: Workforce, id: String): EmployeeView =
    workforce.employee(id)
