/*
 * Returns the wards that manage.targets gives for this view and posting, unchanged.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.ManageView
import net.zalledor.shared.manager.Posting
import net.zalledor.shared.manager.Ward

internal suspend fun wardTargets(
  manage: Manage,
  view: ManageView,
  posting: Posting,
): List<Ward> = manage.targets(view, posting)
