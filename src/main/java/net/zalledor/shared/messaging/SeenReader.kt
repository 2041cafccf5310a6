package net.zalledor.shared.messaging

// One person in a "Seen by" section. [readAt] is when they read it, as a string, or null.
data class SeenReader(
    val employeeId: String, val name: String, val readAt: String?,
    val photoUrl: String?, val gender: String?,
)
