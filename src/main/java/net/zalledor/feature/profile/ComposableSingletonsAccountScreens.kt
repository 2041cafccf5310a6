/*
 * Holds one shared composable that draws the search icon with no content description, so
 * accessibility services pass over it.
 */
package net.zalledor.feature.profile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.zalledor.design.NIcons

internal object ComposableSingletonsAccountScreens {
    internal val `lambda$-1518746754`: @Composable () -> Unit = { ->
        Icon(NIcons.search, contentDescription = null)
    }
}
