package net.zalledor.feature.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Leerer RowScope-Inhalt. */
internal val adminRowEmpty: @Composable RowScope.() -> Unit = {}

/** Leerer ColumnScope-Inhalt, der den übergebenen Callback nicht nutzt. */
internal val adminColumnEmpty: @Composable ColumnScope.(() -> Unit) -> Unit = {}
