/*
 * Shows the thread screen's coach hints at most once, and skips them while messages are selected.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import net.zalledor.shared.messaging.Pin
import net.zalledor.shared.messaging.ThreadRow

/** Offers the thread screen's coach hints once, unless messages are selected. */
internal suspend fun showCoachHints(
    hintRow: ThreadRow?, photoId: String?, coach: CoachRunner,
    pins: List<Pin>, taught: MutableState<Boolean>,
    selected: MutableState<List<String>>, ltr: Boolean,
    recordingVoice: MutableState<Boolean>,
) {
    if (taught.value || selected.value.isNotEmpty()) return
    // Set before the pause, so a second call during the delay returns early and the hints are
    // never offered twice.
    taught.value = true
    delay(300) // short pause before the first hint
    // The tour flag is message.mine != ltr: a sent message in a left-to-right layout gives false,
    // and in right-to-left it gives true.
    hintRow?.message?.let { message ->
        coach.offer(coach.tours.message(message.mine != ltr))
    }
    if (photoId != null) coach.offer(coach.tours.photo("thread.photo"))
    if (pins.isNotEmpty()) coach.offer(coach.tours.pinnedBar())
    // The room tour is skipped while a voice message is being recorded.
    if (!recordingVoice.value) coach.offer(coach.tours.room())
}
