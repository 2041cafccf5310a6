/*
 * Suspending function object that returns Oversight's audit action list; AuditActionsState uses
 * it.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.AuditAction
import net.zalledor.shared.manager.Oversight

internal class AuditActionsLoad(
    private val oversight: Oversight,
) : suspend () -> List<AuditAction> {
    override suspend fun invoke(): List<AuditAction> = oversight.auditActions()
}
