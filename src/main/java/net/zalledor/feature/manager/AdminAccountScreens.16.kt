/*
 * Renders the detail sheet for one fault row: its type and first field as a header, then a samples
 * section fetched through rememberLoad. The load shows a skeleton while pending, a retryable
 * failure, or one card per sample with its facts and stack text. A retry counter owned by the
 * caller links the failure view to the reload.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.SectionHeader
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.FaultRow
import net.zalledor.shared.admin.Faults
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Retry count lives in the caller's state, so it persists while this sheet recomposes, and each
 * increment becomes a new load key.
 */
@Composable
private fun ColumnScope.FaultSheetContent(
    row: FaultRow,
    s: Strings,
    faults: Faults,
    retries: MutableIntState,
) {
    // Opens its own scrollable column inside the receiving ColumnScope, so long stacks scroll
    // rather than being clipped by the sheet.
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S6),
    ) {
        LtrText(row.type, TypeScale.label, Ink.primary)
        Spacer(Modifier.height(T.S2))
        Text(
            row.first,
            style = TypeScale.caption,
            color = Ink.quiet,
        )

        SectionHeader(s.get(K.adminErrorsSamples))
        // Reloads whenever the retry counter or the fingerprint changes.
        val load = rememberLoad(
            s, retries.intValue, row.fingerprint,
            loader = { faultVerifier(faults, row) },
        )
        when (val l = load) {
            // Two placeholder rows stand in until the loader returns.
            Load.Loading -> LoadingSkeleton(rows = 2, 96)
            is Load.Failed -> Failed(l, s) { retries.intValue++ }
            is Load.Ready -> l.value.forEach { sample ->
                NCard(Modifier.padding(bottom = T.S3)) {
                    Text(
                        sample.facts,
                        style = TypeScale.caption,
                        color = Ink.secondary,
                    )
                    Spacer(Modifier.height(T.S2))
                    // Modifier order matters: clip precedes background so the tint gets rounded
                    // corners, and padding comes last so it insets the text inside the tinted
                    // area.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(T.RSm))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(T.S3),
                    ) {
                        // Keeps the code style's typeface but resets its weight to normal for
                        // stack text.
                        LtrText(
                            sample.stack,
                            TypeScale.code.copy(fontWeight = FontWeight.Normal),
                            Ink.primary,
                        )
                    }
                }
            }
        }
    }
}
