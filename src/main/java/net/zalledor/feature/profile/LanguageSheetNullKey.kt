/*
 * Content-type function that returns null for every language row item.
 */
package net.zalledor.feature.profile

/** Default content type for a language row: none. */
internal object LanguageSheetNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
