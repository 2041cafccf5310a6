package net.zalledor.feature.manager

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.NIcons

/** Schließen-Icon in 14 dp. */
internal val adminInsightCloseIcon: @Composable () -> Unit =
    { Icon(NIcons.close, null, Modifier.size(14.dp)) }
