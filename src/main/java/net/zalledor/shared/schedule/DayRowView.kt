package net.zalledor.shared.schedule

/** Строка дня в списке смен, готовым текстом. */
data class DayRowView(
    val iso: String,
    val dayShort: String,
    val dayNumber: String,
    val chip: String,
    val chipIsPlaceholder: Boolean,
    val title: String,
    val line: ShiftLineView?,
    val subline: String?,
    val isToday: Boolean,
    val changed: Boolean,
    val inCharge: Boolean,
    val assignmentId: String?,
)
