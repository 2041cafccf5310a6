package net.zalledor.feature.manager

import net.zalledor.shared.admin.HospitalCardView
import net.zalledor.shared.admin.Ops

/** Loads the hospital cards shown on the admin center screen. */
internal suspend fun loadHospitalCards(ops: Ops): List<HospitalCardView> = ops.hospitals()
