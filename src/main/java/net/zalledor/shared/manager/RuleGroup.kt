/*
 * A titled, ordered list of rule rows shown together.
 */
package net.zalledor.shared.manager

data class RuleGroup(
    val title: String,
    val rules: List<RuleRow>,
)
