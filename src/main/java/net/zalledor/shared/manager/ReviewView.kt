package net.zalledor.shared.manager

/** Everything the Review screen shows. */
data class ReviewView(
    val state: String,
    val stateLabel: String,
    val stateTone: Tint,
    val ward: String?,
    val range: String,
    val departmentId: String?,
    val periodStart: String,
    val returned: ReturnedNote?,
    val score: ScoreView?,
    val showQuality: Boolean,
    val showFairness: Boolean,
    val timeLimited: Boolean,
    val blockedLine: String?,
    val oneAct: Boolean,
    val canSubmit: Boolean,
    val canApprove: Boolean,
    val canReturn: Boolean,
    val canPublish: Boolean,
    val canViewRoster: Boolean,
    val canEditOnRoster: Boolean,
    val canCancel: Boolean,
    val noConflicts: Boolean,
    val groups: List<ConflictGroup>,
    val unmetHeader: String?,
    val unmetNone: String?,
    val unmet: List<UnmetRow>,
) {
    /** The ward roster of this schedule's period, where it is seen and edited. */
    val rosterId: String get() = "/m/ward?period=$periodStart" + (departmentId?.let { "&dept=$it" } ?: "")
}
