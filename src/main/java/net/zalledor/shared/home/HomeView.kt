package net.zalledor.shared.home

/** What the Home cockpit currently shows — the platform-neutral read model
 *  every surface renders.
 *
 *  - `forbidden` = the caller may not see Home; the whole body is one
 *    empty state.
 *  - otherwise the zones fill independently, each with its own
 *    loading/empty/error state.
 *  - `showForYou` gates the personalized "مخصص لك" wrapper.
 *  - `changed` is the single changed item shown (absent = zone hidden).
 *  - `urgentError` set + empty rows = fetch failed, empty rows alone = none.
 *  - `team` = the caller's own shift and who works it with them
 *    (absent = no shift ahead); `teamError` = that read failed.
 *  - `nothing` = the cockpit is wholly empty.
 */
data class HomeView(
    val forbidden: Boolean = false,
    val now: DutyCard? = null,
    val next: DutyCard? = null,
    val dutyError: String? = null,
    val showForYou: Boolean = false,
    val nextShift: ShiftCard? = null,
    val nextShiftError: String? = null,
    val changed: HomeRow? = null,
    val changesError: String? = null,
    val rows: List<HomeRow> = emptyList(),
    val urgentError: String? = null,
    val nothing: Boolean = false,
    val team: DutyCard? = null,
    val teamError: String? = null,
)
