package net.zalledor.feature.manager

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.zalledor.design.NIcons

/** Such-Icon ohne Inhaltsbeschreibung. */
internal val adminAccountSearchIcon: @Composable () -> Unit =
    { Icon(NIcons.search, null) }
