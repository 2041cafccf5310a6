/*
 * Refreshes the audit actions state: it marks the state Loading, then stores what load returns for
 * an AuditActionsLoad.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditAction
import net.zalledor.shared.manager.Oversight

internal class AuditActionsState(
    private val strings: Strings,
    private val actions: MutableState<Load<List<AuditAction>>>,
    private val oversight: Oversight,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is set first so observers see Loading while the fetch suspends.
        actions.value = Load.Loading
        actions.value = load(strings, AuditActionsLoad(oversight))
    }
}
