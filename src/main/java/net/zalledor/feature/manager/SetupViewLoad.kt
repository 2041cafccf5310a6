/*
 * Fetches the department's SetupView from Setup, suspending until it loads.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Setup
import net.zalledor.shared.manager.SetupView

internal suspend fun loadSetupView(setup: Setup, dept: String): SetupView =
    setup.load(dept)
