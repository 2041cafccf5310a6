/*
 * Adapts an item-based span function to the index-based form that a lazy grid's span lambda takes.
 * It looks up the SharedItem by index and passes the same span scope through.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import net.zalledor.shared.messaging.SharedItem

private class GridItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<SharedItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return (span)(scope, items[index])
    }
}
