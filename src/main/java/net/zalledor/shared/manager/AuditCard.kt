/*
 * Holds one audit entry's display text, with a filter for showing only entries with its action,
 * and optional filters for its actor or subject.
 */
package net.zalledor.shared.manager

data class AuditCard(
    val id: String, val action: String, val stamp: String,
    val subject: String?, val shiftCode: String?, val facts: String,
    /** Dates the entry touched, or null. */
    val dates: String?, val actor: String?, val reason: String?, val rest: String?,
    val onlyAction: AuditFilters, val onlyActor: AuditFilters?, val onlySubject: AuditFilters?,
)
