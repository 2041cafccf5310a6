/*
 * Holds ready-made composable lambdas: a loading skeleton inside the given insets plus T.s5
 * padding, empty row slots, 16 dp icons without content descriptions, and a skeleton list item. As
 * top-level vals, each lambda is created once and reused as the same instance.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.T

/** Lade-Skelett innerhalb der übergebenen Innenabstände. */
internal val oversightPaddingContent: @Composable (PaddingValues) -> Unit = { p ->
    Column(Modifier.padding(p).padding(T.s5)) { LoadingSkeleton(5, 48) }
}

/** Leere RowScope-Inhalte. */
internal val oversightRowEmptyA: @Composable RowScope.() -> Unit = {}
/**
 * Second empty row slot, a separate instance with the same empty body as oversightRowEmptyA.
 */
internal val oversightRowEmptyB: @Composable RowScope.() -> Unit = {}

/** Icons in 16 dp. */
internal val oversightBuildingIcon: @Composable () -> Unit =
    { Icon(NIcons.building, null, Modifier.size(16.dp)) }
/**
 * Person icon, sized and left undescribed like the building icon.
 */
internal val oversightPersonIcon: @Composable () -> Unit =
    { Icon(NIcons.person, null, Modifier.size(16.dp)) }
/**
 * History icon, also 16 dp with a null content description.
 */
internal val oversightHistoryIcon: @Composable () -> Unit =
    { Icon(NIcons.history, null, Modifier.size(16.dp)) }

/** Lade-Skelett als Listeneintrag. */
internal val oversightItemSkeleton: @Composable LazyItemScope.() -> Unit =
    { LoadingSkeleton(6, 96) }
