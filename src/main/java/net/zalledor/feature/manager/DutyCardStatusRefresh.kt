/*
 * Polls the desk for one duty card's status on a fixed interval and writes each answer into
 * Compose state that observers read.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.HeadDutyCard

/** Reloads the card's status every 30 seconds for as long as the coroutine runs. */
internal suspend fun refreshDutyCardStatus(
    desk: HeadDesk,
    card: HeadDutyCard,
    status: MutableState<String?>,
) {
    while (true) {
        // The wait comes first, so the first reload happens 30 seconds after start; cancelling the
        // coroutine ends the loop.
        delay(30_000)
        status.value = desk.status(card)
    }
}
