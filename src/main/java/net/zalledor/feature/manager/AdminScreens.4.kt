/*
 * The admin centre's other copies of openAlert and openHospital, written against alert targets and
 * hospital kinds the views do not carry (AlertTarget, HospitalScope, Routes). The centre tab that
 * used them stands in AdminScreens.kt, with the copies that open an alert's and a hospital's link;
 * these stay out of the build.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import net.zalledor.shared.admin.HospitalCardView
import net.zalledor.shared.admin.OpsAlert

/**
 * Maps an alert's target to a route; NONE does nothing, so tapping such an alert card has no
 * effect.
 */
private fun openAlert(
    navigate: (String) -> Unit,
    alert: OpsAlert,
) {
    when (alert.target) {
        net.zalledor.shared.admin.AlertTarget.VERIFICATIONS -> navigate("/admin/verifications")
        net.zalledor.shared.admin.AlertTarget.HEALTH -> navigate("/admin/health")
        net.zalledor.shared.admin.AlertTarget.NONE -> Unit
    }
}

private fun openHospital(
    navigate: (String) -> Unit,
    hospital: HospitalCardView,
) {
    // Only the MANAGER kind opens the manager route, and every other kind opens the admin hospital
    // route. Both branches use id!!, which throws if the id is null.
    if (hospital.kind == net.zalledor.shared.admin.HospitalScope.MANAGER) {
        navigate(Routes.manager(hospital.id!!))
    } else {
        navigate(Routes.AdminHospital(hospital.id!!))
    }
}
