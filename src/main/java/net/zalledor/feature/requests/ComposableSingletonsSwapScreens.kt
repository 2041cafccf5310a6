/*
 * Holds two shared lambdas that run in a lazy list item scope and each draw a LoadingSkeleton,
 * differing only in their arguments, 2 and 120 versus 3 and 110.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.zalledor.design.LoadingSkeleton

internal object `ComposableSingletons$SwapScreensKt` {
    val `lambda$-1871925860`: @Composable LazyItemScope.() -> Unit = {
        LoadingSkeleton(2, 120)
    }

    val `lambda$364854931`: @Composable LazyItemScope.() -> Unit = {
        LoadingSkeleton(3, 110)
    }
}
