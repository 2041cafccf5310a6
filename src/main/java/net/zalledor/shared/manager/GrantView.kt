package net.zalledor.shared.manager

/** Resolved role-grant screen state. */
data class GrantView(
    val roles: List<RoleOption>,
    val chosen: String?,
    /** The claim toggle's "out of reach" explainer, or null when there is none. */
    val claimOutOfReach: String?,
)
