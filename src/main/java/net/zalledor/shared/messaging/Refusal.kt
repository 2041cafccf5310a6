package net.zalledor.shared.messaging

// A file that was refused because its size is over the limit.
data class Refusal(
    val name: String,
    val sizeBytes: Long,
    val limitBytes: Long,
)
