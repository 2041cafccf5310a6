/*
 * Supplies a lazy-list item that draws a loading skeleton with arguments 4 and 78.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.zalledor.design.LoadingSkeleton

internal val loadingSkeletonItem78: @Composable LazyItemScope.() -> Unit = {
    LoadingSkeleton(4, 78)
}
