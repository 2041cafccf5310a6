/*
 * Holds one shared row-scoped composable that emits nothing, for a row slot that must be filled.
 */
package net.zalledor.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSupportScreens {
    internal val `lambda$-662895489`: @Composable RowScope.() -> Unit = {
        Unit
    }
}
