package net.zalledor.feature.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.zalledor.design.NIcons

/** Leerer RowScope-Inhalt. */
internal val deskRowEmpty: @Composable RowScope.() -> Unit = {}

/** Such-Icon ohne Inhaltsbeschreibung. */
internal val deskSearchIcon: @Composable () -> Unit =
    { Icon(NIcons.search, null) }
