/*
 * Fetches items[index] and hands it to the content type function, and an index outside the list
 * throws.
 */
package net.zalledor.feature.profile

/** Looks up the content type of the row at an index. */
internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
