package net.zalledor.shared.manager

/** The Temporary page's data for a period. */
data class TemporaryView(
    val periodLine: String,
    val periodStart: String,
    val today: String,
    val pending: List<TempItem>,
    val groups: List<TempGroup>,
    val leave: List<LeaveBullet>,
    val empty: Boolean,
    val nurses: List<TempNurse>,
    /** Shift codes. */
    val shifts: List<String>,
    /** Off-ward reasons. */
    val reasons: List<OffWardReason>,
) {
    /** Look a card up by id, pending or under a group. */
    fun item(id: String?): TempItem? =
        (pending + groups.flatMap { it.items }).find { it.id == id }
}
