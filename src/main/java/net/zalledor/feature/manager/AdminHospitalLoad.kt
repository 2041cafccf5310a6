package net.zalledor.feature.manager

import net.zalledor.shared.admin.HospitalView
import net.zalledor.shared.admin.Ops

/** Loads the hospital view for the given id from the admin operations boundary. */
internal suspend fun loadHospital(
    ops: Ops,
    id: String,
): HospitalView = ops.hospital(id)
