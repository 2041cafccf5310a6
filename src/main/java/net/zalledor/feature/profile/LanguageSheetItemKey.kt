/*
 * Adapts a per-item key function to index lookups over items; the index must lie within items.
 */
package net.zalledor.feature.profile

/** Maps a row index to the key of the language code at that index. */
internal class LanguageSheetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
