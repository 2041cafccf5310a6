package net.zalledor.shared.home

import kotlinx.serialization.Serializable

/** One shift's team; [staff] is everyone on the shift, the caller included. */
@Serializable
data class ShiftTeam(
    val shift: Shift,
    val conversationId: String? = null,
    val iAmInCharge: Boolean = false,
    val handoverOut: HandoverNote? = null,
    val staff: List<DutyPerson> = emptyList(),
)
