package net.zalledor.shared.messaging

/**
 * One place a message can be forwarded to.
 */
data class ForwardTarget(
    val id: String,
    val name: String,
    /** The second line under the name, when there is one. */
    val caption: String?,
    /** True when the target is a colleague. */
    val colleague: Boolean,
)
