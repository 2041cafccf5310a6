package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.CoverageView

/** Loads coverage for the given department and the selected period. */
internal suspend fun loadCoverage(
    coverage: Coverage, dept: String, period: MutableState<String>,
): CoverageView = coverage.load(dept, period.value)
