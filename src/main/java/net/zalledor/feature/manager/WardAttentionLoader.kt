package net.zalledor.feature.manager

import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.WardAttentionView

/** Loads the ward attention view. */
internal suspend fun loadWardAttention(oversight: Oversight): WardAttentionView =
    oversight.attention()
