/*
 * Draws two parts of the admin reports screen inside a Compose column: a segmented status filter,
 * and a list of report cards below it. Both read the filter state by calling the filterActive
 * lambda, so the filter and the empty-state text use the same current value. Tapping a card passes
 * that row's id to onSelect.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.Segmented
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.ReportRow
import net.zalledor.shared.admin.Reports

// Header and row list of the admin reports screen, passed to Paged by AdminReportsScreen.
@Composable
private fun ColumnScope.StatusFilterRow(reports: Reports, filterActive: () -> Boolean, onRefresh: () -> Unit, onFilterChange: (Boolean) -> Unit) {
    val statuses = reports.statuses
    Segmented(statuses, filterActive(), remember { onFilterChange })
    Spacer(Modifier.height(T.s4))
}

@Composable
private fun ColumnScope.ReportRows(reports: Reports, filterActive: () -> Boolean, onSelect: (String) -> Unit, rows: List<ReportRow>) {
    // With no rows, only the empty state appears, and its title and body depend on whether the
    // filter is on; the forEach that follows then draws nothing.
    if (rows.isEmpty()) EmptyState(reports.emptyTitle(filterActive()), reports.emptyBody(filterActive()), !filterActive(), NIcons.Shield)
    // The click lambda is remembered per row, so a changed row gets a new lambda with its own id;
    // the status chip and its spacer appear only when status is non-null.
    rows.forEach { row -> NCard(Modifier.padding(bottom = T.s3), onClick = remember(row) { { onSelect(row.id) } }) { Text(row.reason, color = Ink.primary, style = TypeScale.Label); Spacer(Modifier.height(T.s1)); Text(row.about, color = Ink.secondary, style = TypeScale.Caption); Text(row.from, color = Ink.secondary, style = TypeScale.Caption); Spacer(Modifier.height(T.s1)); Text(row.facts, color = Ink.quiet, style = TypeScale.Caption); row.status?.let { Spacer(Modifier.height(T.s2)); StatusChip(it, row.statusTone.toneColor()) } } }
}
