/*
 * Describes one progress step, flagging whether it is done, current or stopped.
 */
package net.zalledor.shared.requests

data class Step(
    val title: String,
    val sub: String?,
    val done: Boolean,
    val current: Boolean,
    val stopped: Boolean,
    val spoken: String? = null,
)
