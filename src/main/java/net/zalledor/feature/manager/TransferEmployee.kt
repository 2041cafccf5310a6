package net.zalledor.feature.manager

import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.Posting
import net.zalledor.shared.requests.Answer

/** Transfers the given employee's posting to the given workplace. */
internal suspend fun transferEmployee(
    manage: Manage, id: String, posting: Posting, workplace: String,
): Answer = manage.transfer(id, posting, workplace)
