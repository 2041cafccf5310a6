/*
 * Suspends to fetch the current approval queue straight from the Approvals service.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.ApprovalQueue
import net.zalledor.shared.manager.Approvals

internal suspend fun loadApprovalQueue(
    approvals: Approvals,
): ApprovalQueue = approvals.queue()
