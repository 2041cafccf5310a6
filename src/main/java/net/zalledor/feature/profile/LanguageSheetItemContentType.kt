/*
 * Adapts a per-item content-type function to index lookups over items; an out-of-range index
 * throws.
 */
package net.zalledor.feature.profile

/** Maps a row index to the content type of the language code at that index. */
internal class LanguageSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
