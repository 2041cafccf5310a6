/*
 * Adapts an item key function to lookup by index: the index picks the SharedItem from items, and
 * that item's key is returned.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.SharedItem

private class SecondGridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<SharedItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return (key)(items[index])
    }
}
