package net.zalledor.shared.manager

/**
 * Immutable display data for one employee; photo, routes, phone, wards and period may be null,
 * while compares and certs are always non-null lists.
 */
data class EmployeeView(
    val name: String,
    val line: String,
    val photoUrl: String?,
    val manageRoute: String?,
    val showPhone: Boolean,
    val phone: String?,
    val shiftsWard: String?,
    val editWard: String?,
    val period: String?,
    val compares: List<Compare>,
    val certs: List<CertView>
)
