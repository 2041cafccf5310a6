package net.zalledor.shared.schedule

/** The expanded (tapped) shift card for one assignment. */
data class ShiftDetailView(
    val assignmentId: String,
    val code: String,
    val codeLine: String,
    val relative: String?,
    val inCharge: Boolean,
    val time: String?,
    val fields: List<Field>,
    val colleagues: List<ColleagueView>,
    val swap: SwapAction?,
    val emergency: EmergencyAction?,
    val date: String,
)
