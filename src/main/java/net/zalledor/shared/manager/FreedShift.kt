package net.zalledor.shared.manager

/** One freed shift with its cover candidates. */
data class FreedShift(
    val key: String,
    val code: String,
    val date: String,
    val time: String,
    val status: String,
    val replaced: Boolean,
    val candidates: List<CoverPick>,
    val offered: Boolean,
    internal val iso: String,
    internal val shiftId: String,
)
