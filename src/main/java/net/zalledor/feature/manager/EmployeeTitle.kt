/*
 * Copies a loaded employee view into two pieces of screen state: the shown title and the Manage
 * route.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.EmployeeView

/** Set the title to the employee's name (or the generic title when the name is empty) and the
 *  Manage route to the employee's. */
private fun applyEmployeeTitle(
    e: EmployeeView,
    s: Strings,
    title: MutableState<String>,
    manage: MutableState<String?>,
) {
    // ifEmpty falls back only for an empty name, so a name made only of spaces is kept.
    title.value = e.name.ifEmpty { s[K.workforceTitle] }
    manage.value = e.manageRoute
}
