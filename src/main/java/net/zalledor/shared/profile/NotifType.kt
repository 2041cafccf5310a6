/*
 * Holds one notification event type with its name and whether it is silenceable and enabled.
 */
package net.zalledor.shared.profile

data class NotifType(
    val eventType: String,
    val name: String,
    val silenceable: Boolean,
    val enabled: Boolean,
)
