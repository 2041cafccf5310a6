/*
 * Shows one pilot metric in a sheet whose closing is handled by the caller.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import net.zalledor.design.NSheet
import net.zalledor.shared.admin.PilotMetric
import net.zalledor.shared.l10n.Strings

// Detail sheet for a single pilot metric; the sheet body is built by metricSheetContent.
@Composable
private fun MetricSheet(metric: PilotMetric, strings: Strings, onDismiss: () -> Unit) {
    // onDismiss is passed through unchanged, and the lambda's own receiver is handed to
    // metricSheetContent as this.
    NSheet(onDismiss) { metricSheetContent(metric, strings, this) }
}
