/*
 * Holds shared composable lambdas as fields of a singleton object, so each is created once and
 * every caller gets the same instance.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.zalledor.design.LoadingSkeleton

internal object `ComposableSingletons$RequestsScreensKt` {
    /**
     * Takes no receiver and emits nothing, so calling it draws no UI.
     */
    val `lambda$-440539705`: @Composable () -> Unit = {}

    /**
     * This field and the next have identical bodies, both passing 3 and 96, yet stay separate
     * instances.
     */
    val `lambda$1089347618`: @Composable LazyItemScope.() -> Unit = {
        LoadingSkeleton(3, 96)
    }

    val `lambda$1593657759`: @Composable LazyItemScope.() -> Unit = {
        LoadingSkeleton(3, 96)
    }

    val `lambda$-1264435466`: @Composable LazyItemScope.() -> Unit = {
        LoadingSkeleton(3, 132)
    }

    val `lambda$1615206966`: @Composable LazyItemScope.() -> Unit = {
        LoadingSkeleton(2, 150)
    }

    val `lambda$-750357588`: @Composable LazyItemScope.() -> Unit = {
        LoadingSkeleton(2, 140)
    }

    /**
     * The only lambda here whose first argument is 7.
     */
    val `lambda$643282193`: @Composable LazyItemScope.() -> Unit = {
        LoadingSkeleton(7, 64)
    }
}
