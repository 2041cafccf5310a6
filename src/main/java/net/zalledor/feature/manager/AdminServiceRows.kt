package net.zalledor.feature.manager

import net.zalledor.shared.admin.Ops
import net.zalledor.shared.admin.ServiceRow

/** Loads service-health rows for the admin center screen. */
internal suspend fun loadServiceRows(ops: Ops): List<ServiceRow> = ops.health()
