/*
 * Fetches a department's period rows into Compose state without passing on a thrown error.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.PeriodRow

/** Loads the period rows for a department; a failed load leaves the current list unchanged. */
internal suspend fun loadPeriods(coverage: Coverage, dept: String, periods: MutableState<List<PeriodRow>>) {
    // Callers therefore need no error handling of their own.
    runCatching { coverage.periods(dept) }.onSuccess { periods.value = it }
}
