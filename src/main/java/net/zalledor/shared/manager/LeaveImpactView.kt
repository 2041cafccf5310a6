package net.zalledor.shared.manager

/** A leave request with its resolved impact. */
data class LeaveImpactView(
    /** The impact in plain words. */
    val facts: List<ImpactFact>,
    /** The gaps the leave would open. */
    val gaps: List<GapLine>,
    /** Names among the gaps that someone else can cover. */
    val canCover: List<String>,
    val note: String?,
    /** Whether the leave opens a scheduling gap. */
    val leavesGap: Boolean,
)
