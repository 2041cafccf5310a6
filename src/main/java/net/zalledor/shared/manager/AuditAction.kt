package net.zalledor.shared.manager

/** One action type (code + display label). */
data class AuditAction(val code: String, val label: String)
