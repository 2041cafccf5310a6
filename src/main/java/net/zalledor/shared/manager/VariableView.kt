package net.zalledor.shared.manager

/** Running variable requests, the pending-approval section and the leave bullets. */
data class VariableView(
    val items: List<VariableItem>,
    val pending: String?,
    val pendingRoute: String?,
    val empty: Boolean,
    val leaves: List<LeaveBullet>,
)
