package net.zalledor.shared.manager

/** Readiness together with its blockers and notes. */
data class CheckView(
    val ready: Boolean,
    val blockers: List<Cause>,
    val notes: List<Cause>,
)
