/*
 * Gathers policy cards under a shared title and note.
 */
package net.zalledor.shared.manager

public data class PolicyGroupView(
    public val title: String,
    public val note: String,
    public val cards: List<PolicyCardView>,
)
