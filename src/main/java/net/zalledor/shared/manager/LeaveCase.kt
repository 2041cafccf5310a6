package net.zalledor.shared.manager

import net.zalledor.shared.requests.FileRef

/** A leave request as shown to a manager. */
data class LeaveCase(
    val id: String, val urgent: Boolean,
    val name: String, val roleLine: String?,
    val range: String, val days: String,
    val typeName: String?, val reason: String?,
    val files: List<FileRef>, val own: Boolean,
)
