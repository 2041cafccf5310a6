package net.zalledor.feature.manager

import net.zalledor.shared.manager.Manage
import net.zalledor.shared.requests.Answer

/** Suspends the given employee with the given reason. */
internal suspend fun suspendEmployee(
    manage: Manage, id: String, reason: String,
): Answer = manage.suspend(id, reason)
