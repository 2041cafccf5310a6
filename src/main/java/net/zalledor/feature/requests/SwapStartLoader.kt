/*
 * Feeds the start call through load with the strings and writes the resulting Load into the
 * Compose state.
 */
package net.zalledor.feature.requests

import androidx.compose.runtime.MutableState

import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.SwapFlow
import net.zalledor.shared.requests.SwapStart

/**
 * Loads the swap start for an assignment and stores the result in the given state.
 */
private class SwapStartLoader(
    private val strings: Strings,
    private val flow: SwapFlow,
    private val assignmentId: String,
    private val startDelegate: MutableState<Load<SwapStart>>,
) {
    suspend fun run() {
        val state = startDelegate
        val result = load(strings) { SwapStartLoadCall(flow, assignmentId).invoke() }
        // The state is written only after load returns, so it keeps its previous value while the
        // call suspends.
        state.value = result
    }
}
