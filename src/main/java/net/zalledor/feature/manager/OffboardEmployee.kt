package net.zalledor.feature.manager

import net.zalledor.shared.manager.Manage
import net.zalledor.shared.requests.Answer

/** Offboards the given employee, recording the given reason. */
internal suspend fun offboardEmployee(
    manage: Manage, id: String, reason: String,
): Answer = manage.offboard(id, reason)
