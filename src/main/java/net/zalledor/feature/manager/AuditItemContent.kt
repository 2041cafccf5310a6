/*
 * Renders the card at an index as an AuditCardView and wires the card's filter callback to
 * overwrite the shared filters state.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditCard
import net.zalledor.shared.manager.AuditFilters

internal class AuditItemContent(
    private val items: List<AuditCard>,
    private val strings: Strings,
    private val filters: MutableState<AuditFilters>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val card = items[index]
        // remember keeps one lambda instance across recompositions of this item. The lambda
        // replaces the whole filter value with the one the card passes.
        val onFilters = remember<(AuditFilters) -> Unit> { { filters.value = it } }
        AuditCardView(strings, card, onFilters)
    }
}
