/*
 * Gathers audience, optional hospital and ward, a set of roles, title, message and urgency.
 */
package net.zalledor.shared.manager

data class PlatformDraft(
    val audience: String,
    val hospital: String?,
    val ward: String?,
    val roles: Set<String>,
    val title: String,
    val message: String,
    val urgency: String,
)
