package net.zalledor.shared.profile

/**
 * The result of admitting a batch of picked shots into the ticket draft's thumbnail tray.
 */
data class ShotAdmission(
    /** The new tray. */
    val tray: List<StagedShot>,
    /** A one-line note for the nurse; null otherwise. */
    val note: String?,
)
