/*
 * Renders the temporary-items tab for one scope key. With no key it shows only the forbidden view;
 * otherwise it loads the scope's view, listing items as cards or an empty state. The caller owns
 * the shared state: refreshKey is bumped by pull-to-refresh, retry and a sheet save to request a
 * reload, and its value is passed to rememberLoad. refreshing drives the pull spinner,
 * openConsumed limits the deep-link open to one time, and a non-null draft is what shows the item
 * sheet. The add button and the sheet exist only once the load is Ready, because both need the
 * loaded view.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.EmptyState
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.clearBar
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary

// Screen body: the forbidden view when there is no key, otherwise the loader,
// the pull-to-refresh list, the add button and the item sheet.
@Composable
internal fun TemporaryScreenContent(
    key: String?,
    strings: Strings,
    temporary: Temporary,
    openItemId: String?,
    openOnLoad: Boolean,
    refreshKey: MutableIntState,
    refreshing: MutableState<Boolean>,
    openConsumed: MutableState<Boolean>,
    draft: MutableState<ItemDraft?>,
    paddingValues: PaddingValues,
) {
    // Returning here means a null key never reaches rememberLoad or the effect, so nothing is
    // loaded for a caller without a scope.
    if (key == null) {
        Box(
            modifier = Modifier.padding(paddingValues),
            contentAlignment = Alignment.TopStart,
        ) { Forbidden(strings) }
        return
    }
    val temporaryValue = temporary
    // After the null check, key is smart-cast to String, so the load lambda passes a non-null
    // scope to view.
    val scopeValue = key
    // The current refreshKey value is passed in here, so incrementing the counter from pull, retry
    // or save is the only way a reload is requested.
    val load = rememberLoad(strings, refreshKey.intValue, arrayOf(key)) { temporaryValue.view(scopeValue) }
    // Keyed on the load object, the effect runs again for each new load state but acts only when
    // that state is Ready.
    LaunchedEffect(load) {
        if (load !is Load.Ready) return@LaunchedEffect
        val view = load.value
        // A finished load ends the pull spinner that onRefresh switched on; the guard skips
        // writing an unchanged value.
        if (refreshing.value) refreshing.value = false
        // Opens the requested item's sheet once, after it has loaded.
        if (openOnLoad && openItemId != null && !openConsumed.value) {
            // The flag is set before the lookup, so a missing id still counts as consumed. For
            // example, if openItemId is "a" and no item has that id, no sheet opens, and later
            // reloads do not try again.
            openConsumed.value = true
            view.items.firstOrNull { it.id.value == openItemId }?.let { draft.value = temporaryValue.toDraft(it) }
        }
    }
    Box(
        modifier = Modifier.padding(paddingValues).fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Pull anywhere in the tab body reloads.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                refreshing.value = true
                refreshKey.intValue++
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            LoadBody(
                load = load,
                onRetry = { refreshKey.intValue++ },
                retryLabel = strings.get(K.loadRetry),
                loadingDescription = strings.get(K.loading),
                modifier = Modifier.fillMaxSize(),
            ) { view ->
                if (view.items.isEmpty()) {
                    EmptyState(
                        title = strings.get(K.temporaryEmptyTitle),
                        body = strings.get(K.temporaryEmptyBody),
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        // Bottom room for the pinned add-item CTA.
                        contentPadding = PaddingValues(bottom = T.hPrimary + T.s5),
                        verticalArrangement = Arrangement.spacedBy(T.s3),
                    ) {
                        // Stable item ids as keys keep each card's identity when a reload reorders
                        // or removes items.
                        items(
                            items = view.items,
                            key = { it.id.value },
                            contentType = { "card" },
                        ) { item ->
                            TemporaryCard(
                                item = item,
                                now = view.now,
                                hourString = strings.get(K.commonHour),
                                showSoonestDot = item.id == view.soonestId,
                                onClick = { draft.value = temporaryValue.toDraft(item) },
                            )
                        }
                        // This trailing spacer adds to the bottom content padding, so the last
                        // card can scroll clear of the pinned button.
                        item { Spacer(Modifier.height(T.s9)) }
                    }
                }
            }
        }
        // The CTA and the sheet act on the active scope view.
        (load as? Load.Ready)?.value?.let { view ->
            Button(
                onClick = { draft.value = temporaryValue.newDraft(view) },
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .clearBar()
                        .padding(T.s5)
                        .fillMaxWidth()
                        .height(T.hPrimary),
            ) {
                // The description is null because the label text beside the icon already names the
                // action.
                Icon(
                    imageVector = NIcons.add,
                    contentDescription = null,
                    modifier = Modifier.size(T.s5),
                )
                Spacer(Modifier.width(T.s2))
                Text(text = strings.get(K.temporaryAdd), style = TypeScale.label)
            }
            // The first callback only closes the sheet. The second also bumps refreshKey, so a
            // save reloads the list along with the soonest marker.
            draft.value?.let { d ->
                ItemSheet(
                    temporaryValue,
                    strings,
                    key,
                    view,
                    d,
                    { draft.value = null },
                    {
                        draft.value = null
                        refreshKey.intValue++
                    },
                )
            }
        }
    }
}
