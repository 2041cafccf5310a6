package net.zalledor.feature.manager

import net.zalledor.shared.admin.Ops
import net.zalledor.shared.admin.OpsOverview

/** Loads the dashboard overview from the admin operations boundary. */
internal suspend fun loadAdminOverview(ops: Ops): OpsOverview = ops.overview()
