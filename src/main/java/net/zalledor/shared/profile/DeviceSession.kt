package net.zalledor.shared.profile

/**
 * One signed-in device session.
 */
data class DeviceSession(
    val id: String,
    val title: String?,
    val build: String?,
    val seen: String?,
    val current: Boolean,
)
