package net.zalledor.feature.manager

import net.zalledor.shared.admin.ActivityPage
import net.zalledor.shared.admin.Ops

/** Loads the first page of the admin activity history. */
internal suspend fun loadActivityPage(ops: Ops): ActivityPage = ops.activity(1, 5)
