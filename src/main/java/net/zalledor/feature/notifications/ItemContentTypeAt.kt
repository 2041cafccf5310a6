/*
 * Maps a list index to the content type of the item at that position, using the given contentType
 * function.
 */
package net.zalledor.feature.notifications

class ItemContentTypeAt(val contentType: (Any?) -> Any?, val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
