/*
 * Turns a per-card content type function into an index lookup over items; an out-of-range index
 * throws.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.AuditCard

internal class AuditItemContentType(
    private val contentType: (AuditCard) -> Any?,
    private val items: List<AuditCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
