package net.zalledor.shared.messaging

// One person who reacted to a message. `mine` marks the current user.
data class Reactor(
    val employeeId: String, val name: String, val emoji: String,
    val time: String?,
    val mine: Boolean,
    val photoUrl: String?,
    val gender: String?,
)
