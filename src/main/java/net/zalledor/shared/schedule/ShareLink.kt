package net.zalledor.shared.schedule

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A schedule share link as the server returns it.
 */
@Serializable
data class ShareLink(
    val id: String,
    val subject: String,
    val owner: String,
    @SerialName("expires_at") val expiresAt: String,
)
