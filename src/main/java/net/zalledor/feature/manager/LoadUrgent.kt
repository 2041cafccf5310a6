/*
 * Fetches one department's urgent items from the desk in one suspend call.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.UrgentView

internal suspend fun loadUrgent(desk: HeadDesk, dept: String): List<UrgentView> =
    desk.urgent(dept)
