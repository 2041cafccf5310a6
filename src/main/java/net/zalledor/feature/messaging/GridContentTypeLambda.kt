/*
 * Turns an item-based content-type function into an index-based one by resolving the index against
 * items.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.SharedItem

private class GridContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<SharedItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return (contentType)(items[index])
    }
}
