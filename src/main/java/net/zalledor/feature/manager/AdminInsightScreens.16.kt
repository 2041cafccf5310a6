/*
 * Renders a single pilot metric as a card showing its name, its value in the primary color, and
 * optional detail and sample-size lines, handing the optional click handler straight to the card.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.NCard
import net.zalledor.shared.admin.PilotMetric
import net.zalledor.shared.l10n.Strings

@Composable
private fun MetricCard(
    metric: PilotMetric,
    strings: Strings,
    onClick: (() -> Unit)?,
) {
    NCard(onClick = onClick) {
        Text(metric.name, maxLines = 2)
        Spacer(Modifier.height(8.dp))
        Text(
            metric.value,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        // A null or blank detail is skipped along with its spacer, so no empty gap is left under
        // the value.
        metric.detail
            ?.takeIf { it.isNotBlank() }
            ?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        // A null sample size hides this line. Any number, zero included, is passed as text to the
        // localized sample string, so 12 becomes the argument "12".
        metric.sampleSize?.let {
            Spacer(Modifier.height(4.dp))
            Text(
                strings.app("operations.stats.sample", it.toString()),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
