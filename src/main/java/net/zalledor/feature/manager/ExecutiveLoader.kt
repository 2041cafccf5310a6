/*
 * Suspending no-argument function object that returns Oversight's executive view when invoked.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.ExecutiveView
import net.zalledor.shared.manager.Oversight

internal class ExecutiveLoader(
    private val oversight: Oversight,
) : suspend () -> ExecutiveView {
    override suspend fun invoke(): ExecutiveView = oversight.executive()
}
