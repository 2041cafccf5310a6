package net.zalledor.feature.manager

import net.zalledor.shared.admin.Ops
import net.zalledor.shared.admin.ServiceRow

/** Loads current service-health rows for the admin health screen. */
internal suspend fun loadHealthRows(ops: Ops): List<ServiceRow> = ops.health()
