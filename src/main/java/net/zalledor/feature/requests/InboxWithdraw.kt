/*
 * Withdraws the roster line of one inbox card through Requests, toasts any message and bumps the
 * reload counter.
 */
package net.zalledor.feature.requests

import androidx.compose.runtime.MutableIntState
import net.zalledor.design.Toaster
import net.zalledor.shared.requests.RequestCardView
import net.zalledor.shared.requests.Requests

/**
 * Withdraws the roster line on the given request, shows any answer toast and
 * bumps [generation] so the inbox reloads.
 */
suspend fun withdrawInboxRoster(
    requests: Requests,
    c: RequestCardView,
    toaster: Toaster,
    generation: MutableIntState,
) {
    requests.withdrawRoster(c.id).toast?.let(toaster::show)
    // The answer's outcome is not checked, so the inbox reloads after any returned answer.
    generation.value++
}
