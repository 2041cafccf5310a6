package net.zalledor.feature.manager

import net.zalledor.shared.manager.Deputy
import net.zalledor.shared.manager.DeputyWindow

/** List the on-shift windows for a department. */
private suspend fun loadWindows(deputy: Deputy, dept: String): List<DeputyWindow> =
    deputy.windows(dept)
