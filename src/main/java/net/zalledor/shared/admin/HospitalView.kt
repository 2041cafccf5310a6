package net.zalledor.shared.admin

/** A hospital's detail: its card, its job counts, its wards and its accounts link. */
data class HospitalView(
    val card: HospitalCardView,
    val jobs: List<JobCount>,
    val wards: List<WardCardView>,
    val accountsLink: String,
)
