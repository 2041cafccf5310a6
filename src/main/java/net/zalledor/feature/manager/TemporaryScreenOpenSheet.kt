/*
 * Opens the add or edit sheet once the view is ready, at most once per opened flag.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.manager.TemporaryView

/** Opens the add or edit sheet once the list loads. */
internal fun openTemporarySheet(
    load: Load<TemporaryView>,
    focus: String?,
    temporary: Temporary,
    adding: Boolean,
    refreshing: MutableState<Boolean>,
    opened: MutableState<Boolean>,
    sheet: MutableState<ItemDraft?>,
) {
    // Any finished state, failed or ready, clears the refresh indicator before the early returns
    // below.
    if (load !is Load.Loading) setTemporaryRefreshing(refreshing, false)
    val view = (load as? Load.Ready)?.value ?: return
    // Later reloads return here, so the sheet never reopens.
    if (isTemporaryOpened(opened)) return
    setTemporaryOpened(opened, true)
    val target = view.item(focus)
    // Only an editable focused item gets an edit draft; otherwise a new draft is opened only when
    // adding.
    if (target != null && target.editable) setTemporarySheet(sheet, temporary.editDraft(target)) else if (adding) setTemporarySheet(sheet, temporary.newDraft(view))
}

private fun setTemporaryRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isTemporaryOpened(state: MutableState<Boolean>) = state.value
private fun setTemporaryOpened(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setTemporarySheet(state: MutableState<ItemDraft?>, draft: ItemDraft) { state.value = draft }
