/*
 * Hands the id to Manage.reactivate and returns its Answer unchanged.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Manage
import net.zalledor.shared.requests.Answer

internal suspend fun reactivateRequest(manage: Manage, id: String): Answer =
    manage.reactivate(id)
