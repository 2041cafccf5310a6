/*
 * Reply step of a ticket thread: it reads the draft from caller-owned Compose state, sends it,
 * then drives the screen only by writing back into that state and the toaster.
 */
package net.zalledor.feature.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.profile.StagedShot
import net.zalledor.shared.profile.Support

/**
 * Sends the reply and the shots staged with it. The box unlocks once the
 * answer is in. On success the words and tray are cleared and the thread is
 * refetched by bumping [generation]; on a refusal the reason is shown, and the
 * thread is refetched too when the answer says the ticket is closed.
 */
internal suspend fun sendTicketReply(
    support: Support,
    id: String,
    words: MutableState<String>,
    shots: MutableState<List<StagedShot>>,
    busy: MutableState<Boolean>,
    toaster: Toaster,
    generation: MutableIntState,
    error: MutableState<String?>,
) {
    val answer = support.reply(id, words.value, shots.value)
    busy.value = false
    if (answer.ok) {
        // The draft is cleared only after success, so a refused reply keeps its words and shots.
        words.value = ""
        shots.value = emptyList()
        answer.toast?.let { toaster.show(it) }
        // Changing the value, say from 3 to 4, is what signals the refetch.
        generation.intValue = generation.intValue + 1
    } else {
        error.value = answer.refusal
        if (answer.close) generation.intValue = generation.intValue + 1
    }
}
