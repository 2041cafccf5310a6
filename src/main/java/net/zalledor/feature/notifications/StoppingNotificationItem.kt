/*
 * Renders one notification row of a lazy list as a swipe-to-dismiss item. Each call takes an index
 * and looks up its row. It then pairs a remembered swipe confirmation handler with row content
 * built by NotificationRowContent. Both use the same log, toaster and strings. The shared stopping
 * row and the scope are passed on to the content.
 */
package net.zalledor.feature.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.notifications.NotificationLog
import net.zalledor.shared.notifications.NotificationRow

@OptIn(ExperimentalMaterial3Api::class)
class StoppingNotificationItem(
    private val items: List<NotificationRow>,
    private val log: NotificationLog,
    private val toaster: Toaster,
    private val strings: Strings,
    private val scope: CoroutineScope,
    private val onOpen: (String) -> Unit,
    private val stopping: MutableState<NotificationRow?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val row = items[index]
        val confirmValueChange =
                remember(log, toaster, strings, row) {
                    SwipeDismissHandler(row, log, toaster, strings)
                }
        val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = confirmValueChange)
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = swipeToDismissBackground,
            content = {
                NotificationRowContent(
                    scope = scope,
                    row = row,
                    log = log,
                    onOpen = onOpen,
                    strings = strings,
                    toaster = toaster,
                    stopping = stopping,
                )
            },
        )
    }
}
