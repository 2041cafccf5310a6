@file:Suppress("ktlint:standard:function-naming")

package net.zalledor.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.zalledor.design.LoadingSkeleton

// Background shown behind a notification row while it is swiped away.
internal val swipeToDismissBackground: @Composable RowScope.() -> Unit = {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant))
}

// Placeholder list item shown while notifications are loading.
internal val loadingSkeletonItem: @Composable LazyItemScope.() -> Unit = {
    LoadingSkeleton(5, 84)
}
