package net.zalledor.feature.manager

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.NIcons

/** Häkchen-Icon in 16 dp. */
internal val policyEditorCheckIcon: @Composable () -> Unit =
    { Icon(NIcons.check, null, Modifier.size(16.dp)) }
