/*
 * Renders the body of a swap card from a SwapCase inside a caller's column, drawing each optional
 * part only when its field is non-null. Check lines get an icon and tint picked by their warning
 * flag. The card ends either in a notice or in a decision row. The row shares localDecision with
 * decide and raises askingNote for the caller to handle.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.SwapCase

// Content of the swap card: title, both sides of the swap, system checks and the decision row.
@Composable
private fun ColumnScope.SwapCardContent(
    sc: SwapCase,
    strings: Strings,
    scope: CoroutineScope,
    requests: HeadRequests,
    toaster: Toaster,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    localDecision: MutableState<Boolean>,
    askingNote: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(NIcons.swap, contentDescription = null, tint = Ink.quiet, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(T.s2))
        // weight(1f) gives the title all leftover row width, so the optional chip stays pinned to
        // the right end.
        Text(
            sc.title,
            color = Ink.primary,
            style = TypeScale.heading,
            modifier = Modifier.weight(1f),
        )
        // The chip is drawn only when roster is non-null; otherwise the title spans the whole row.
        sc.roster?.let { StatusChip(it) }
    }
    // Both the spacer and caption are skipped when decideBy is null, so no gap is left.
    sc.decideBy?.let {
        Spacer(Modifier.height(T.s2))
        Text(it, color = Ink.secondary, style = TypeScale.caption)
    }

    Spacer(Modifier.height(T.s5))
    HairLine()
    Spacer(Modifier.height(T.s4))

    sc.first?.let { SideRow(it) }
    sc.goesTo?.let {
        Spacer(Modifier.height(T.s3))
        Text(it, color = Ink.primary, style = TypeScale.body)
    }
    // The label and a hairline that stretches over the remaining width through its weighted Box
    // sit between the two sides, only when a second side exists.
    sc.second?.let { other ->
        Row(Modifier.padding(vertical = T.s3), verticalAlignment = Alignment.CenterVertically) {
            Text(strings[K.swapWith], color = Ink.primary, style = TypeScale.label)
            Spacer(Modifier.width(T.s3))
            Box(Modifier.weight(1f)) { HairLine() }
        }
        SideRow(other)
    }

    Spacer(Modifier.height(T.s5))
    Text(strings[K.systemChecks], color = Ink.primary, style = TypeScale.label)
    Spacer(Modifier.height(T.s3))
    // A line with warning true gets the warn icon and warn tint; one with warning false gets the
    // check icon and good tint.
    sc.checks.forEach { line ->
        Fact(
            if (line.warning) NIcons.warn else NIcons.check,
            line.text,
            if (line.warning) Ink.warn else Ink.good,
        )
    }

    Spacer(Modifier.height(T.s6))

    // When own is true, no decision row is drawn, so decide cannot be triggered from this card.
    if (sc.own) {
        OwnNotice(strings)
    } else {
        // The first action calls decide with true; the second only sets askingNote, leaving any
        // follow-up to whoever observes that state.
        DecisionRow(
            strings,
            localDecision.value,
            null,
            null,
            { decide(scope, localDecision, requests, sc, toaster, onChanged, onDismiss, true, null) },
            { askingNote.value = true },
        )
    }
}
