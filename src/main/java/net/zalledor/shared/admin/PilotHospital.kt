package net.zalledor.shared.admin

/** One hospital in the pilot's picker, with its wards nested. */
data class PilotHospital(
    val id: String,
    val name: String,
    val wards: List<PilotWard>,
)
