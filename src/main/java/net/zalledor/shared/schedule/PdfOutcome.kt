/*
 * Carries a PDF build result: the document or null, a status title, optional detail and an error
 * flag.
 */
package net.zalledor.shared.schedule

class PdfOutcome(
    /** The built document, or null when none was built. */
    val doc: RosterPdfDoc?,
    /** Short status line. */
    val title: String,
    /** Optional longer explanation, shown when non-null. */
    val detail: String?,
    /** True when the outcome is an error. */
    val isError: Boolean,
)
