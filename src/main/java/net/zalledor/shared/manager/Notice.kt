package net.zalledor.shared.manager

/**
 * A notice with its title, its lines and the fixes offered for it.
 */
data class Notice(
    val title: String,
    val lines: List<String>,
    val fixes: List<Fix?>,
)
