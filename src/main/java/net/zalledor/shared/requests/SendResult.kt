/*
 * Carries the outcome of a send: success flag, optional error, ids and toasts.
 */
package net.zalledor.shared.requests

data class SendResult(
    val ok: Boolean,
    val error: String?,
    val sentId: String? = null,
    val uploadPendingFor: String? = null,
    val toasts: List<String> = emptyList(),
)
