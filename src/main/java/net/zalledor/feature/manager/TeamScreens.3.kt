/*
 * Shows one employee inside a Page, where the embedded EmployeeSheet reports a new title and an
 * edit target through callbacks, and the page's title and toolbar recompose from that remembered
 * state.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import net.zalledor.design.BarIcon
import net.zalledor.design.NIcons
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Workforce

/**
 * An empty id reaches EmployeeSheet as null.
 */
@Composable
fun EmployeeScreen(w: Workforce, s: Strings, id: String, onBack: () -> Unit, open: (String) -> Unit) {
    // Starts as the workforce title until EmployeeSheet reports another through onTitleChange.
    val title = remember { mutableStateOf(s.get(K.workforceTitle)) }
    // Set only by onEditTarget; its id is what open receives when the edit icon is tapped.
    val selected = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Page supplies lifted and scrolled to the content lambda, which passes them straight to
    // EmployeeSheet.
    Page(
        title = title.value,
        strings = s,
        onBack = onBack,
        bar = {
            // The edit action only shows once an employee has been picked for editing
            selected.value?.let { BarIcon(NIcons.edit, s.get(K.manageEmployee), onClick = { open(it) }) }
        },
        content = { lifted, scrolled ->
            EmployeeSheet(
                workforce = w,
                employeeId = id.ifEmpty { null },
                context = context,
                strings = s,
                lifted = lifted,
                onScrolled = scrolled,
                onTitleChange = { title.value = it },
                onEditTarget = { selected.value = it },
            )
        },
    )
}
