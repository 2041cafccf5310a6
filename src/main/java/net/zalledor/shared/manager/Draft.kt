package net.zalledor.shared.manager

/**
 * A composed message. [urgency] defaults to `NORMAL`.
 */
data class Draft(
    val audience: String? = null,
    val roles: Set<String> = emptySet(),
    val people: Set<String> = emptySet(),
    val title: String = "",
    val message: String = "",
    val urgency: String = "NORMAL",
)
