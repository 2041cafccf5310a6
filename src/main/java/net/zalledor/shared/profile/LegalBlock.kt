/*
 * Section content types built by Legal.parse; Items pairs each mark with the item at the same
 * index.
 */
package net.zalledor.shared.profile

/**
 * A section's content: a paragraph, a bulleted or numbered list, or a table.
 */
sealed class LegalBlock {
    data class Paragraph(val spans: List<LegalSpan>) : LegalBlock()
    data class Items(val marks: List<String>, val items: List<List<LegalSpan>>) : LegalBlock()
    data class Table(val rows: List<LegalRow>) : LegalBlock()
}
