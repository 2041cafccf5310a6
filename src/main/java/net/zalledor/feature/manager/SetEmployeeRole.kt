package net.zalledor.feature.manager

import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.Posting
import net.zalledor.shared.requests.Answer

/** Changes the given employee's role on the given posting. */
internal suspend fun setEmployeeRole(
    manage: Manage, id: String, posting: Posting, role: String,
): Answer = manage.setRole(id, posting, role)
