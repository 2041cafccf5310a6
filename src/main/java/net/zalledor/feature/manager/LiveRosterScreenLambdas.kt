package net.zalledor.feature.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Leerer RowScope-Inhalt. */
internal val liveRosterRowEmpty: @Composable RowScope.() -> Unit = {}
