/*
 * Adds a tiebreak to another comparator. When that comparator reports equal, rows are ordered
 * ascending by their Triple's first component, with nulls first.
 */
package net.zalledor.shared.requests

import kotlin.comparisons.compareValues

@Suppress("UNCHECKED_CAST")
class RequestsMineThenBy<T>(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as Triple<Comparable<Any?>, *, *>).first, (b as Triple<Comparable<Any?>, *, *>).first)
    }
}
