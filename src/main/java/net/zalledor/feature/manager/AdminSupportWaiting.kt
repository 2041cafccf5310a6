package net.zalledor.feature.manager

import net.zalledor.shared.admin.Ops

/** Loads the waiting support count for the admin center screen. */
internal suspend fun loadSupportWaiting(ops: Ops): Int = ops.supportWaiting()
