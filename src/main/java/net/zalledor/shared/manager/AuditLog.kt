/*
 * Loads audit rows page by page for a filter, keeping the gathered rows, page number, hasNext and
 * cards in step. Call reset for each new filter, then more for each following page; both rebuild
 * cards from every row held.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlin.jvm.Throws
import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.api.Failure

class AuditLog(private val o: Oversight) {
    var cards: List<AuditCard> = emptyList(); private set
    var hasNext: Boolean = false; private set

    private var page = 0
    private var rows: List<JsonObject> = emptyList()

    @Throws(Failure::class, CancellationException::class)
    suspend fun reset(f: AuditFilters) {
        val p = o.auditPage(f, 1)
        rows = o.merge(emptyList(), p.rows)
        page = 1
        hasNext = p.hasNext
        cards = o.auditCards(rows, f)
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun more(f: AuditFilters) {
        // If auditPage throws, rows, page and hasNext stay as they were.
        val p = o.auditPage(f, page + 1)
        rows = o.merge(rows, p.rows)
        page += 1
        hasNext = p.hasNext
        cards = o.auditCards(rows, f)
    }
}
