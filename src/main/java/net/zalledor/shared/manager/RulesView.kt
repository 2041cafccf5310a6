package net.zalledor.shared.manager

/** Rules view model: the rule groups plus the in-charge setting. */
data class RulesView(
    val readOnly: Boolean,
    /** In-charge severity, or null when there is none. */
    val inChargeSeverity: String?,
    val inChargeSoft: Boolean,
    val inChargeEditable: Boolean,
    val groups: List<RuleGroup>,
)
