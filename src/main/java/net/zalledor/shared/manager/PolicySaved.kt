/*
 * Outcome of a save: success flag, optional toast, detail and draft.
 */
package net.zalledor.shared.manager

public data class PolicySaved(
    public val ok: Boolean,
    public val toast: String?,
    public val detail: String?,
    public val draft: PolicyDraft?,
)
