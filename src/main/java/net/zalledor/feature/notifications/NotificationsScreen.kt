/*
 * Renders the notification bell and the full notifications list, both driven by the state flow of
 * one shared NotificationLog. The screen reads that state and sends every user action back to the
 * log: chip selection, reload, paging, mark-all-read, clear-all, dismiss and undo. The log then
 * publishes new state and the list recomposes. Local remembered flags decide what is overlaid on
 * the list: the pull-refresh spinner, the clear-all dialog and the long-press sheet.
 */
package net.zalledor.feature.notifications

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import net.zalledor.design.BarIcon
import net.zalledor.design.ChipRow
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.CountChip
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.pagePadding
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.notifications.NotificationLog
import net.zalledor.shared.notifications.NotificationRow

/** Bell glyph with the unread count, fed by a shared [NotificationLog]. */
@Composable
fun NotificationBell(log: NotificationLog, s: Strings, onOpen: () -> Unit) {
    // Collected with lifecycle awareness, so the bell stops observing while the host is below the
    // started state and catches up when it resumes.
    val state by log.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so the counts are refreshed once each time the bell enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { log.refreshCounts() }
    // The description and the dot share one rule: with unreadTotal 3 both announce unread items,
    // and with 0 the description falls back to the plain title and the dot is hidden.
    BarIcon(
        icon = NIcons.bell,
        contentDescription = if (state.unreadTotal > 0) s.fill(K.notifBellUnread, "count" to state.unreadTotal)
        else s.get(K.notificationsTitle),
        showDot = state.unreadTotal > 0,
        onClick = onOpen,
    )
}

// ── Notifications screen ──────────────────────────────────

/**
 * Notifications. Observes the shared [NotificationLog]; one log backs this screen and the bell.
 *
 * The list shows family chips, then the rows grouped under their titles. A pull reloads;
 * a long-press on a row opens its sheet.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun NotificationsScreen(log: NotificationLog, s: Strings, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // All branches below read this single snapshot, so the chips, the list body and the footer
    // stay consistent with one another within a frame.
    val state by log.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // The refresh flag is local to the screen. It is set by the pull handler and cleared only
    // after log.load() returns.
    var refreshing by remember { mutableStateOf(false) }
    var showClearAll by remember { mutableStateOf(false) }
    // The row whose kind the sheet offers to stop: a long press on a row sets it.
    val stopping = remember { mutableStateOf<NotificationRow?>(null) }
    var selectedRow by stopping

    // Runs again whenever the screen leaves and re-enters composition, so returning to the screen
    // reloads the list.
    LaunchedEffect(Unit) { log.load(null) } // first load on entry

    // The mark-all action appears only while anyUnread is true. Its toast is shown after
    // markAllRead returns, inside the same coroutine; a failure shows instead.
    NScreen(
        title = s.get(K.notificationsTitle),
        onBack = onBack,
        backLabel = s.get(K.back),
        actions = {
            if (state.anyUnread) TextButton(onClick = { scope.launch { markAllRead(log, toaster, s) } }) {
                Text(s.get(K.markAllRead), maxLines = 1, overflow = TextOverflow.Ellipsis, style = TypeScale.label)
            }
        },
    ) { padding ->
        // Pull-to-refresh reloads the list.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch { log.load(); refreshing = false }
                refreshing = true
            },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            // The first item is always the chip header, so filters stay reachable even while the
            // body below shows loading, an error or an empty state.
            LazyColumn(
                contentPadding = pagePadding(T.gutter, T.s3),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                item {
                    ChipRow {
                        // A chip is highlighted when its family equals state.family, and tapping
                        // it hands that family to log.select.
                        state.chips.forEach { chip ->
                            CountChip(
                                label = chip.label,
                                count = chip.count,
                                unread = chip.unread,
                                selected = state.family == chip.family,
                                onClick = { log.select(chip.family) },
                            )
                        }
                    }
                    Spacer(Modifier.size(T.s3))
                }
                when {
                    // Branch order sets priority: loading hides any error, and an error hides any
                    // empty message. For example, with loading true and error set, only the
                    // placeholder rows show.
                    state.loading -> item { LoadingSkeleton(rows = 4, rowHeight = 64) }
                    state.error != null -> item {
                        // A forbidden error replaces the error text with fixed lock copy, but the
                        // reference line is still shown.
                        if (state.forbidden) {
                            EmptyState(
                                title = s.get(K.forbiddenTitle),
                                body = s.get(K.forbiddenBody),
                                icon = NIcons.lock,
                                reference = state.errorRef,
                            )
                        } else {
                            // The !! relies on the enclosing branch having checked error against
                            // null.
                            EmptyState(
                                title = state.error!!,
                                reference = state.errorRef,
                                icon = NIcons.warnOutline,
                            ) {
                                // Retry reuses the selection path with the current family rather
                                // than a separate reload call.
                                TonalButton(onClick = { log.select(state.family) }) {
                                    Text(s.get(K.retry), style = TypeScale.label)
                                }
                            }
                        }
                    }
                    // The calm flag lets an empty list read as good news rather than as a failure.
                    state.empty != null -> item {
                        EmptyState(
                            title = state.empty!!,
                            calm = state.emptyIsGoodNews,
                            icon = NIcons.bell,
                        )
                    }
                    else -> {
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Clearing is never done directly here. The button only raises the
                                // confirmation dialog below.
                                TextButton(onClick = { showClearAll = true }) {
                                    Text(
                                        s.get(K.notifClearAll),
                                        color = Ink.secondary,
                                        style = TypeScale.label,
                                    )
                                }
                            }
                        }
                        // Header keys carry an h- prefix so they are kept apart from the row keys,
                        // which are the row ids.
                        state.groups.forEach { group ->
                            item(key = "h-${group.title}") {
                                Text(
                                    text = group.title,
                                    modifier = Modifier.padding(top = T.s4, bottom = T.s2),
                                    color = Ink.quiet,
                                    style = TypeScale.eyebrow,
                                )
                            }
                            // Keying by id keeps each row's swipe state attached to the same
                            // notification when rows are added or removed around it. A tap opens
                            // the row's target, and a long press stores the row to open the sheet.
                            items(group.rows, key = { it.id }) { row ->
                                SwipeToDismissBox(
                                    state = rememberSwipeToDismissBoxState(
                                        positionalThreshold = { it * 0.30f }, // a 30% swipe dismisses
                                        confirmValueChange = { value ->
                                            if (value == SwipeToDismissBoxValue.EndToStart ||
                                                value == SwipeToDismissBoxValue.StartToEnd
                                            ) {
                                                // Either swipe direction dismisses; the log hides
                                                // the row at once. Returning false lets the box
                                                // spring back, so a row that undo brings back (the
                                                // list restores its swipe state) shows at rest.
                                                dismiss(log, toaster, s, row)
                                                false
                                            } else false
                                        },
                                    ),
                                    backgroundContent = {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                                .padding(horizontal = T.s5),
                                            contentAlignment = Alignment.CenterEnd,
                                        ) { Text(s.get(K.notifDismiss), style = TypeScale.label) }
                                    },
                                ) { NotificationRowContent(row, scope, log, onOpen, s, toaster, stopping) }
                            }
                        }
                        // Paging footer: retry after a failed page, otherwise fetch the next page.
                        item {
                            // After a failed page load the footer shows a manual retry instead of
                            // the spinner, so a failing request is not retried automatically.
                            if (state.moreFailed) {
                                TextButton(
                                    onClick = { scope.launch { log.loadMore() } },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text(s.get(K.retry))
                                }
                            } else if (state.hasMore) {
                                // The effect runs when the footer is composed, which happens once
                                // it scrolls into view. It is keyed on the total row count, so it
                                // fires again only after a page has grown the list. For example,
                                // 20 rows give key 20; a page that adds 20 changes the key to 40,
                                // and if the footer is still visible the next page is requested.
                                LaunchedEffect(state.groups.sumOf { it.rows.size }) { log.loadMore() }
                                Box(
                                    modifier = Modifier.fillMaxWidth().padding(T.s4),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed only while the flag is set. Confirming clears the log and then shows
    // the toast once clearAll returns, or the failure.
    if (showClearAll) {
        ConfirmDialog(
            title = s.get(K.notifClearAllTitle),
            body = s.get(K.notifClearAllBody),
            confirmLabel = s.get(K.notifClearAllConfirm),
            cancelLabel = s.get(K.cancel),
            destructive = true,
            onConfirm = { scope.launch { clearAllNotifications(log, toaster, s) } },
            onDismiss = { showClearAll = false },
        )
    }

    // Long-press row sheet: one "Stop {type} notifications" action.
    selectedRow?.let { row ->
        NSheet(onDismiss = { selectedRow = null }) {
            // The sheet stays open as long as selectedRow is non-null, and every exit path below
            // resets it to null.
            Column(modifier = Modifier.padding(horizontal = T.gutter).padding(bottom = T.s6)) {
                // The heading names the row's event type through the log's lookup rather than
                // showing the row's own text.
                Text(log.typeName(row.eventType), color = Ink.primary, style = TypeScale.heading)
                Spacer(Modifier.size(T.s4))
                // The sheet is closed first, then the row's kind is stopped, with an undo toast.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = T.tapMin)
                        .clip(RoundedCornerShape(T.rSm))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .combinedClickable(onClick = { selectedRow = null; scope.launch { stopNotification(scope, log, row, toaster, s) } })
                        .padding(horizontal = T.s4),
                    verticalAlignment = Alignment.CenterVertically,
                ) { Text(s.get(K.notifStopType), color = Ink.bad, style = TypeScale.label) }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Cancel only clears the selection, which removes the sheet and leaves the row
                    // untouched.
                    TextButton(onClick = { selectedRow = null }) {
                        Text(s.get(K.cancel), style = TypeScale.label)
                    }
                }
            }
        }
    }
}

/** A failure of one of the screen's actions, shown as a toast. */
internal fun notificationsScreenFailed(toaster: Toaster, log: NotificationLog, e: Throwable) = toaster.show(log.failureLine(e))

// Used by the swipe and the row's accessibility action. The undo toast is shown at once, without
// waiting for the dismiss result. Its action calls undoDismiss with the same id, and a dismiss
// error reaches the user through the callback as a separate toast.
internal fun dismiss(log: NotificationLog, toaster: Toaster, s: Strings, row: NotificationRow) {
    log.dismiss(row.id) { toaster.show(it) }
    toaster.show(
        message = s.get(K.notifDismissedToast),
        actionLabel = s.get(K.notifUndo),
    ) { log.undoDismiss(row.id) }
}
