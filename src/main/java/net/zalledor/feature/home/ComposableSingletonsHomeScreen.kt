/*
 * Holds shared, prebuilt composable lambdas for the home screen: an empty content slot and two
 * lazy-list loading placeholders.
 */
package net.zalledor.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.zalledor.design.LoadingSkeleton

internal object ComposableSingletonsHomeScreen {
    val emptyComposable: @Composable () -> Unit = {}

    /**
     * Both placeholders draw two lines; this one is 150 high, the short one 88.
     */
    val loadingSkeletonTall: @Composable LazyItemScope.() -> Unit = { LoadingSkeleton(rows = 2, rowHeight = 150) }

    val loadingSkeletonShort: @Composable LazyItemScope.() -> Unit = { LoadingSkeleton(rows = 2, rowHeight = 88) }
}
