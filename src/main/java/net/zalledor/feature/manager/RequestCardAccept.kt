package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.TempItem
import net.zalledor.shared.manager.Temporary

/** Accepts a request. */
internal suspend fun acceptRequest(
    temporary: Temporary,
    item: TempItem,
    toaster: Toaster,
    reload: () -> Unit,
    busy: MutableState<Boolean>,
) = requestCardDone(toaster, reload, busy, temporary.accept(item.id))
