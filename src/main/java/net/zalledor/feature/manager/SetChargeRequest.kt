/*
 * Forwards one posting's charge flag to Manage.setCharge and returns its Answer unchanged.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.Posting
import net.zalledor.shared.requests.Answer

internal suspend fun setChargeRequest(
    manage: Manage, id: String, posting: Posting, on: Boolean
): Answer = manage.setCharge(id, posting, on)
