/*
 * Holds composable lambdas as top-level vals, so each is created once: two empty row slots and two
 * search icons with a null content description.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.zalledor.design.NIcons

/** Leerer RowScope-Inhalt. */
internal val teamRowEmptyA: @Composable RowScope.() -> Unit = {}

/** Such-Icons ohne Inhaltsbeschreibung. */
internal val teamSearchIcon: @Composable () -> Unit = { Icon(NIcons.search, null) }

/**
 * Separate val with the same body as teamSearchIcon.
 */
internal val teamSearchIconSecond: @Composable () -> Unit = { Icon(NIcons.search, null) }

/** Zweiter leerer RowScope-Inhalt. */
internal val teamRowEmptyB: @Composable RowScope.() -> Unit = {}
