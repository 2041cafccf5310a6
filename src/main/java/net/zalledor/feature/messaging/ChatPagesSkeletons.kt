/*
 * Two lazy-list items that draw loading skeletons, differing only in the second argument to
 * LoadingSkeleton (64 versus 56).
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.zalledor.design.LoadingSkeleton

internal val loadingSkeletonItem64: @Composable LazyItemScope.() -> Unit = {
    LoadingSkeleton(4, 64)
}

internal val loadingSkeletonItem56: @Composable LazyItemScope.() -> Unit = {
    LoadingSkeleton(4, 56)
}
