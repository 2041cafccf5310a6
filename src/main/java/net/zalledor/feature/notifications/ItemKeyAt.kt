/*
 * Maps a list index to the key of the item at that position. An out-of-range index throws.
 */
package net.zalledor.feature.notifications

class ItemKeyAt(val key: (Any?) -> Any, val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
