package net.zalledor.shared.home

import kotlinx.serialization.Serializable

/** One shift's team. */
@Serializable
data class ShiftTeam(
    val shift: Shift,
    val conversationId: String? = null,
    val iAmInCharge: Boolean = false,
    val handoverOut: HandoverNote? = null,
)
