/*
 * Turns an item-based key function into an index-based lookup, and an index outside the list
 * throws.
 */
package net.zalledor.feature.profile

/** Looks up the key of the row at an index. */
private class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
