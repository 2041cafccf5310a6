/*
 * Holds one leave request's detail as an immutable value; dates and days arrive as preformatted
 * strings, and nullable fields may be absent.
 */
package net.zalledor.shared.requests

/**
 * Only review has a default, so callers may omit it.
 */
data class LeaveDetailView(
    val title: String, val status: Status, val dates: String, val days: String,
    val note: String?, val reasonLabel: String?, val reason: String?, val rejected: Boolean,
    val files: List<FileRef>, val steps: List<Step>, val impactSummary: String?,
    val impactCount: String?, val returned: Boolean, val canCancel: Boolean,
    val editRoute: String?, val returnedHint: String?,
    val review: String? = null,
)
