package net.zalledor.shared.schedule

/** Сотрудник внутри секции дня. */
data class DayPerson(
    val employeeId: String?,
    val name: String,
    val lead: Boolean,
)
