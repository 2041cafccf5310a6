package net.zalledor.shared.manager

/** Legibility of the edit sheet: whether it can be saved, and the hint when it cannot. */
data class DetailsCheck(
    val ready: Boolean,
    val why: String?,
    val firstMissing: Boolean,
    val lastMissing: Boolean,
)
