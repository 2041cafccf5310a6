package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.TempItem
import net.zalledor.shared.manager.Temporary

/** Rejects a request with a reason. */
internal suspend fun rejectRequest(
    temporary: Temporary,
    item: TempItem,
    reason: String,
    toaster: Toaster,
    reload: () -> Unit,
    busy: MutableState<Boolean>,
) = requestCardDone(toaster, reload, busy, temporary.reject(item.id, reason))
