package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary

/** Deletes the item being edited. */
internal suspend fun deleteItemSheet(
    temporary: Temporary,
    draftState: MutableState<ItemDraft>,
    toaster: Toaster,
    saved: () -> Unit,
    busy: MutableState<Boolean>,
) =
    afterSave(
        toaster,
        saved,
        busy,
        temporary.delete(draftValue(draftState).editing!!)
    )
