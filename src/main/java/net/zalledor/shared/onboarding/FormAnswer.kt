/*
 * Outcome of submitting an onboarding form: ok flags success, and the rest carry messages and an
 * optional step to return to.
 */
package net.zalledor.shared.onboarding

data class FormAnswer(
    val ok: Boolean,
    /** Success message to show the user. */
    val toast: String? = null,
    /** Per-field messages: field key -> message. */
    val fieldErrors: Map<String, String> = emptyMap(),
    /** Form-wide failure message. */
    val error: String? = null,
    /** Jump back to this step. */
    val backTo: JobStep? = null,
)
