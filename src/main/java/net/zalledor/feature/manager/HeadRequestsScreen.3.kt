/*
 * Renders the manager's view of head requests. A private composable lays out one request row
 * inside a card column: first a wrapping line of kind and status chips, then the requester, then a
 * wrapping line of shift, dates and note. HeadRequestScreen builds the screen scaffold and keeps a
 * remembered counter and error flag. It passes them, with the department, kind, id and navigation
 * callbacks, to headRequestScreenBody, which draws the content.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NScreen
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequestRow
import net.zalledor.shared.manager.HeadRequests

// Card content of one request row: kind and status chips, requester, then shift code, dates and extra note.
@Composable
private fun ColumnScope.requestRowContent(row: HeadRequestRow, requests: HeadRequests) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(T.S3),
        verticalArrangement = Arrangement.spacedBy(T.S1),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(kindIcon(row.kind), null, modifier = Modifier.size(18.dp), tint = Ink.primary)
            Spacer(Modifier.width(T.S2))
            Text(row.kindLabel, color = Ink.primary, style = TypeScale.label)
        }
        StatusChip(row.status, row.tone.tint())
        // The urgent chip is extra, not a replacement: urgent rows show both the status chip and
        // the urgent label in the bad tint.
        if (row.urgent) StatusChip(requests.urgentLabel, Ink.bad)
    }
    // The spacer sits inside this check, so a row with an empty requester name leaves no gap above
    // the second chip line.
    if (row.who.isNotEmpty()) {
        Spacer(Modifier.height(T.S2))
        Text(row.who, color = Ink.primary, style = TypeScale.heading)
    }
    Spacer(Modifier.height(T.S2))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(T.S3),
        verticalArrangement = Arrangement.spacedBy(T.S1),
    ) {
        // Each of the three items is optional; a row with no code, empty dates and no extra still
        // gets the spacer above and an empty flow row.
        row.code?.let { ShiftChip(it) }
        if (row.dates.isNotEmpty()) LtrText(row.dates, TypeScale.body, Ink.primary)
        row.extra?.let { Text(it, color = Ink.secondary, style = TypeScale.caption) }
    }
}

/** Manager's review page for one request. */
@Composable
fun HeadRequestScreen(
    reqs: HeadRequests,
    s: Strings,
    kind: String,
    id: String,
    onBack: () -> Unit,
    open: (String) -> Unit,
) {
    val dept = reqs.dept
    // Both states are created with remember, so they survive recomposition of this screen; they
    // are handed to the body so it can read and change them.
    val busy = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf(false) }
    // The title is chosen by the request kind, and the back label comes from the strings table;
    // the scaffold's body value is passed through unchanged.
    NScreen(reqs.title(kind), onBack, s.get(K.back)) { body ->
        headRequestScreenBody(
            dept,
            s,
            kind,
            id,
            reqs,
            busy,
            error,
            onBack,
            open,
            body,
        )
    }
}
