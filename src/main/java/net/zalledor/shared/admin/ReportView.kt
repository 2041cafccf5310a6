package net.zalledor.shared.admin

import net.zalledor.shared.manager.JoinFact

/** One user report and what can be done with it. */
data class ReportView(
    val id: String,
    val reason: String,
    val at: String?,
    val facts: List<JoinFact>,
    val open: Boolean,
    val canRemove: Boolean,
    val hasFiles: Boolean,
    val subjectAccount: String?,
    val subjectName: String,
)
