package net.zalledor.feature.manager

import net.zalledor.shared.manager.ManagerQueues
import net.zalledor.shared.manager.Oversight

/** Loads the manager queues for [dept]. */
internal suspend fun loadManagerQueues(
    oversight: Oversight,
    dept: String,
): ManagerQueues = oversight.queues(dept)
