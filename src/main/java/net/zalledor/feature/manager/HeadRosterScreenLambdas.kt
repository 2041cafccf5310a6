package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import net.zalledor.shared.manager.Cause

/** Leerer Inhalt für eine Cause. */
internal val headRosterCauseEmpty: @Composable (Cause) -> Unit = {}
