/*
 * Summary shown before generating a schedule: period, days, optional overlap, analysis rows,
 * optional blocker and warning notices, and canGenerate.
 */
package net.zalledor.shared.manager

public data class PrepareView(
    public val scheduleId: String?,
    public val period: String,
    public val days: String,
    public val overlap: String?,
    public val analysis: List<AnalysisRow>,
    public val blockers: Notice?,
    public val warnings: Notice?,
    public val canGenerate: Boolean,
)
