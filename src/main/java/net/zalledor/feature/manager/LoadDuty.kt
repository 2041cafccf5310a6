/*
 * Fetches one department's duty data from the desk in one suspend call.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.HeadDuty

internal suspend fun loadDuty(desk: HeadDesk, dept: String): HeadDuty =
    desk.duty(dept)
