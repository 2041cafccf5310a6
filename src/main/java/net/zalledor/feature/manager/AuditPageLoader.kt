/*
 * Loads the first audit page for the current filters.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.AuditFilters
import net.zalledor.shared.manager.AuditPage
import net.zalledor.shared.manager.Oversight

internal class AuditPageLoader(
    private val oversight: Oversight,
    private val filters: MutableState<AuditFilters>,
) : suspend () -> AuditPage {
    /**
     * Filters are read on each call, so changes made before invoking take effect.
     */
    override suspend fun invoke(): AuditPage = oversight.auditPage(filters.value, 1)
}
