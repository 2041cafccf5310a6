/*
 * Loads the quality view for one fixed id, always passing false as load's second argument.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Quality
import net.zalledor.shared.manager.QualityView

internal class LoadQualityAction(
    private val quality: Quality,
    private val id: String,
) {
    suspend operator fun invoke(): QualityView = quality.load(id, false)
}
