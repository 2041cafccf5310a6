/*
 * Immutable display model for one policy card: its value, description, schedule entries, tone, and
 * default, fixed and editable flags.
 */
package net.zalledor.shared.manager

public data class PolicyCardView(
    public val code: String,
    public val name: String,
    public val value: String,
    public val description: String,
    public val scheduled: List<String>,
    public val fixed: Boolean,
    public val isDefault: Boolean,
    public val meaning: String,
    public val tone: Tint,
    public val editable: Boolean,
)
