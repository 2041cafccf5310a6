/*
 * Binds the flow, an assignment and a coworker's id and name so the options lookup can run later.
 */
package net.zalledor.feature.requests

import net.zalledor.shared.requests.SwapFlow
import net.zalledor.shared.requests.SwapOptions

/**
 * Fetches the swap options for the given assignment and the chosen coworker.
 */
private class SwapOptionsCall(
    private val flow: SwapFlow,
    private val assignmentId: String,
    private val withId: String,
    private val withName: String,
) {
    /**
     * Passes all three values unchanged, in this order.
     */
    suspend operator fun invoke(): SwapOptions = flow.options(assignmentId, withId, withName)
}
