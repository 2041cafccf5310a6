/*
 * Shows admin fault data: a screen that pages through faults over a chosen number of days and a
 * helper that renders a report's evidence files. AdminErrorsScreen holds two pieces of state, the
 * day range and the selected row. Paged and each card read and change them, and the selected row
 * opens FaultSheet. The Evidence helper turns a Load of evidence into text, a skeleton or images.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.feature.messaging.rememberBitmap
import net.zalledor.shared.admin.Evidence
import net.zalledor.shared.admin.FaultRow
import net.zalledor.shared.admin.Faults
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
private fun Evidence(files: Load<List<Evidence>>, s: Strings) {
    // Each Load state renders on its own; a Ready list that is empty draws nothing, not even the
    // heading or the trailing spacer.
    when (files) {
        is Load.Failed -> {
            Text(files.text, style = TypeScale.caption, color = Ink.bad)
            Spacer(Modifier.height(T.s4))
        }
        // Skeleton placeholder shown while the evidence is still loading.
        Load.Loading -> LoadingSkeleton(1, 120)
        is Load.Ready ->
            if (files.value.isNotEmpty()) {
                Text(s[K.opsRepFiles], style = TypeScale.caption, color = Ink.quiet)
                Spacer(Modifier.height(T.s1))
                // Image entries are drawn as bitmaps; any other entry shows only its type string.
                files.value.forEach { ev ->
                    if (ev.image) {
                        // The bitmap is remembered under the evidence id and the URL is supplied
                        // through a lambda; whenever the result is null, the unavailable caption
                        // takes the image's place.
                        val bitmap = rememberBitmap(ev.id) { ev.url }
                        bitmap?.let {
                            Image(
                                it.asImageBitmap(), null,
                                Modifier.fillMaxWidth()
                                    .padding(bottom = T.s2)
                                    .clip(RoundedCornerShape(T.rSm)),
                                contentScale = ContentScale.FillWidth,
                            )
                        } ?: Text(
                            s[K.opsRepFileUnavailable],
                            Modifier.padding(bottom = T.s2),
                            style = TypeScale.caption, color = Ink.bad,
                        )
                    } else {
                        Text(
                            ev.type, Modifier.padding(bottom = T.s2),
                            style = TypeScale.body, color = Ink.primary,
                        )
                    }
                }
                Spacer(Modifier.height(T.s4))
            }
    }
}

/**
 * Paged list of faults over a selectable range of days; a selected row opens
 * in [FaultSheet].
 */
@Composable
fun AdminErrorsScreen(f: Faults, s: Strings, back: () -> Unit) {
    // The range starts at 7 days; the Segmented header replaces it with a value chosen from
    // f.ranges.
    var days by remember { mutableIntStateOf(7) }
    // Row whose detail sheet is open; null means no sheet is shown.
    var shown by remember { mutableStateOf<FaultRow?>(null) }
    // Each load asks Faults for the current days and page index and returns the rows paired with
    // hasNext so Paged can tell whether more pages exist; days is also passed as the key.
    Paged(
        title = s[K.adminErrorsTitle], strings = s, back = back,
        key = days,
        load = { page ->
            val pg = f.page(days, page)
            pg.rows to pg.hasNext
        },
        row = { rows ->
            rows.forEach { row ->
                Card(onClick = { shown = row }, modifier = Modifier.fillMaxWidth()) {
                    FaultLine(row, s)
                }
            }
        },
        header = {
            Segmented(f.ranges, days, { days = it })
            Spacer(Modifier.height(T.s4))
        },
    )
    // A card click sets shown and the sheet appears; close is remembered so the same lambda
    // instance goes to FaultSheet across recompositions.
    shown?.let { row ->
        val close = remember { { shown = null } }
        FaultSheet(f, s, row, close)
    }
}
