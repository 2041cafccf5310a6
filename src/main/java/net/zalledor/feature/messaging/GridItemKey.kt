/*
 * Adapts a per-item key function to one taking an index, by first looking the index up in items.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.SharedItem

private class GridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<SharedItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return (key)(items[index])
    }
}
