/*
 * Loads role options for the posting's ward; a posting without a ward throws NullPointerException.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.Posting
import net.zalledor.shared.manager.RoleOption

internal suspend fun rolesFor(manage: Manage, posting: Posting): List<RoleOption> =
  manage.roles(posting.ward!!)
