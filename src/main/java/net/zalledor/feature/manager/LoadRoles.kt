/*
 * Fetches role options for the department the state holds when called; later edits need another
 * call.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.Approvals
import net.zalledor.shared.manager.RoleOption

internal suspend fun loadRoles(
    approvals: Approvals,
    dept: MutableState<String>,
): List<RoleOption> = approvals.roles(dept.value)
