package net.zalledor.shared.manager

import net.zalledor.shared.requests.FileRef

/** One temporary item card. */
data class TempItem(
    val id: String,
    val employeeId: String,
    val name: String,
    val kind: String,
    val kindText: String,
    val tone: Tint,
    val shiftCode: String?,
    val line: String,
    val note: String?,
    val overridden: Boolean,
    val editable: Boolean,
    val dateFrom: String,
    val dateTo: String,
    val maxCount: Int?,
    val files: List<FileRef>,
)
