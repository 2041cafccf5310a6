/*
 * Adapts auditScreenNext into a no-argument callback by capturing its scope, state holders and
 * helpers in constructor fields.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditFilters
import net.zalledor.shared.manager.Oversight

internal class AuditNextPage(
    private val scope: CoroutineScope,
    private val more: MutableState<Boolean>,
    private val filters: MutableState<AuditFilters>,
    private val oversight: Oversight,
    private val toaster: Toaster,
    private val strings: Strings,
    private val page: MutableIntState,
    private val rows: MutableState<List<JsonObject>>,
    private val hasNext: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every call forwards the same captured objects, so replacing one of them requires building a
     * new instance.
     */
    override fun invoke() {
        auditScreenNext(scope, more, filters, oversight, toaster, strings, page, rows, hasNext)
    }
}
