/*
 * Prepares a generation preview for one fixed department by passing that department's roster setup
 * to the generator.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Generation
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.PrepareView

internal class PrepareGenerationAction(
    private val gen: Generation,
    private val dept: String,
    private val roster: HeadRoster,
) {
    suspend operator fun invoke(): PrepareView {
        // Setup is read first because prepare takes it as input.
        val setup = roster.setup(dept)
        return gen.prepare(dept, setup)
    }
}
