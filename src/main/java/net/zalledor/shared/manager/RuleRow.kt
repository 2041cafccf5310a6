package net.zalledor.shared.manager

/** One rule row of a [RuleGroup]. */
data class RuleRow(
    val code: String,
    val name: String,
    val line: String,
    val on: Boolean,
    val fixed: Boolean,
    /** Whether the rule may be switched on or off. */
    val canSwitch: Boolean,
    val editable: Boolean,
)
