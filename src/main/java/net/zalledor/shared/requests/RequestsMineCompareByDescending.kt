/*
 * Orders Triple rows by their second component, largest first: comparing b against a reverses
 * compareValues, so nulls sort last.
 */
package net.zalledor.shared.requests

import kotlin.comparisons.compareValues

@Suppress("UNCHECKED_CAST")
class RequestsMineCompareByDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Triple<*, Comparable<Any?>, *>).second, (a as Triple<*, Comparable<Any?>, *>).second)
    }
}
