/*
 * Unstars one item and reports the outcome as a toast, without rethrowing a failure; a
 * cancellation still propagates.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import kotlin.coroutines.cancellation.CancellationException
import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.StarredItem

// On success a confirmation is shown; on failure the reason is shown and
// the starred generation counter is bumped.
internal suspend fun unstarAndToast(
    messaging: Messaging,
    item: StarredItem,
    toaster: Toaster,
    starredGeneration: MutableIntState,
) {
    // Only the unstar call is wrapped, so the confirmation appears only after it returns normally.
    runCatching { messaging.unstar(item) }
        .onSuccess { toaster.show(messaging.line(K.chatUnstarredToast)) }
        .onFailure {
            if (it is CancellationException) throw it
            toaster.show(failureText(it, messaging.s))
            // Changing this state value lets any Compose reader of the counter see the new
            // generation and recompose.
            starredGeneration.intValue += 1
        }
}
