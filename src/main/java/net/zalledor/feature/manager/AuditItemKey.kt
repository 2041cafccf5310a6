/*
 * Turns a per-card key function into an index lookup over items.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.AuditCard

internal class AuditItemKey(
    private val key: (AuditCard) -> Any?,
    private val items: List<AuditCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
