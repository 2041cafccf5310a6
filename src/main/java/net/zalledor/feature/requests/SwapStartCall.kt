/*
 * Holds a flow and an assignment id so the start call can run later.
 */
package net.zalledor.feature.requests

import net.zalledor.shared.requests.SwapFlow
import net.zalledor.shared.requests.SwapStart

/**
 * Starts the swap flow for the given assignment.
 */
private class SwapStartCall(
    private val flow: SwapFlow,
    private val assignmentId: String,
) {
    /**
     * Each invocation calls flow.start again, and nothing is cached.
     */
    suspend operator fun invoke(): SwapStart = flow.start(assignmentId)
}
