/*
 * Fetches a department's staff roll filtered by the query's current value, which is read once per
 * call.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.StaffRowView
import net.zalledor.shared.manager.Workforce

internal suspend fun workforceScreenRoll(workforce: Workforce, dept: String?, query: MutableState<String>): List<StaffRowView> = workforce.roll(dept, query.value)
