/*
 * Holds one shared composable lambda that runs in a lazy list item scope and draws a
 * LoadingSkeleton with the arguments 4 and 64.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.zalledor.design.LoadingSkeleton

internal object `ComposableSingletons$NewRequestScreensKt` {
    val `lambda$-194295966`: @Composable LazyItemScope.() -> Unit = {
        LoadingSkeleton(4, 64)
    }
}
