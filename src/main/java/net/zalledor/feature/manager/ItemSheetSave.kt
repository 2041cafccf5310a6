package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary

/** Saves the item-sheet draft. */
internal suspend fun saveItemSheet(
    temporary: Temporary,
    dept: String,
    draftState: MutableState<ItemDraft>,
    toaster: Toaster,
    saved: () -> Unit,
    busy: MutableState<Boolean>,
) = afterSave(toaster, saved, busy, temporary.save(dept, draftValue(draftState)))
