package net.zalledor.feature.manager

import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.manager.TemporaryView

/** Loads the temporary view for a department. */
internal suspend fun loadTemporaryView(temporary: Temporary, dept: String): TemporaryView =
    temporary.load(dept)
