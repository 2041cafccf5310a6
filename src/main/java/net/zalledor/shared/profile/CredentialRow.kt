package net.zalledor.shared.profile

import net.zalledor.shared.requests.Tone

/**
 * A credential as the list shows it.
 */
data class CredentialRow(
    val name: String,
    val isCode: Boolean,
    val detail: String?,
    val chip: String,
    val tone: Tone,
)
