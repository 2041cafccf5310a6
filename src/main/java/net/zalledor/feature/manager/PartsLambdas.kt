package net.zalledor.feature.manager

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.zalledor.design.Ink
import net.zalledor.design.NIcons

/** Warn-Icon in der Farbe Ink.bad. */
internal val partsWarnIcon: @Composable () -> Unit = {
    Icon(NIcons.warn, null, tint = Ink.bad)
}
