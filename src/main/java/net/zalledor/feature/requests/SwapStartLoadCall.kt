/*
 * Wraps the flow's start call for one assignment; SwapStartLoader builds a new one on each run and
 * invokes it inside load.
 */
package net.zalledor.feature.requests

import net.zalledor.shared.requests.SwapFlow
import net.zalledor.shared.requests.SwapStart

/**
 * Fetches the swap start for an assignment.
 */
internal class SwapStartLoadCall(
    private val flow: SwapFlow,
    private val assignmentId: String,
) {
    suspend operator fun invoke(): SwapStart = flow.start(assignmentId)
}
