/*
 * Immutable value bundling a name with its explain reasons and excluded entries.
 */
package net.zalledor.shared.manager

data class ExplainView(
    val name: String,
    val reasons: List<ExplainReason>,
    val excluded: List<Excluded>,
)
