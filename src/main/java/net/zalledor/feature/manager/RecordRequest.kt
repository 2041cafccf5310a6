/*
 * Loads one id's ManageView by delegating to Manage.record.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.ManageView

internal suspend fun recordRequest(manage: Manage, id: String): ManageView =
    manage.record(id)
