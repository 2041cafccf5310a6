/*
 * Shared manager-screen building blocks: loading helpers that turn a suspend call into a Load
 * state, and composables that draw notices, bullets, scores, quality checks, figures, a reason
 * prompt and the duty rota button. rememberLoad runs load inside a LaunchedEffect, and Failed
 * renders the Load.Failed that load produces, with rememberGeneration supplying the counter that
 * forces a rerun. Colours come from Tint through tint, so one view model value sets both text and
 * indicator colour. The cards only lay out the view objects they receive; all wording and values
 * are computed before they arrive.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.FigureCell
import net.zalledor.shared.manager.FiguresView
import net.zalledor.shared.manager.Fix
import net.zalledor.shared.manager.Notice
import net.zalledor.shared.manager.QualityView
import net.zalledor.shared.manager.ScoreLine
import net.zalledor.shared.manager.ScoreView
import net.zalledor.shared.manager.Tint
import net.zalledor.shared.manager.reasonValid
import net.zalledor.shared.schedule.DutyRota

/** Runs [block], turning a failure into the text shown; a server [Failure.Forbidden] is
 *  flagged separately. */
suspend fun <T> load(s: Strings, block: suspend () -> T): Load<T> {
    // Success wraps the block's value in Load.Ready; the caller never sees an exception unless it
    // is cancellation.
    return try {
        Load.Ready(block())
    } catch (e: CancellationException) { throw e }
    //sync:allow-broad-catch a screen load may fail with any error
    catch (e: Throwable) {
        // Arguments are positional: the shown text, whether the failure was Forbidden (which makes
        // Failed drop the Retry), and a reference string, both text and reference built from the
        // same Strings.
        Load.Failed(failureText(e, s), e is Failure.Forbidden, failureReference(e, s))
    }
}

/** A failed screen load: a forbidden read shows the "not allowed here" state, any other
 *  failure offers a Retry. */
@Composable
fun Failed(f: Load.Failed, s: Strings, retry: () -> Unit) {
    // Both branches pass f.ref, so a reference is shown whether or not Retry is offered.
    if (f.forbidden) {
        EmptyState(
            title = s.get(K.forbiddenTitle),
            body = s.get(K.forbiddenBody),
            icon = NIcons.lock,
            reference = f.ref,
        )
    } else {
        EmptyState(
            title = f.text,
            icon = NIcons.warnOutline,
            reference = f.ref,
            action = { TonalButton(onClick = retry) { Text(s.get(K.retry), style = TypeScale.label) } },
        )
    }
}

/** Reloads whenever [generation] ticks or one of the [keys] changes. */
@Composable
fun <T> rememberLoad(
    s: Strings,
    generation: Int,
    vararg keys: Any?,
    loader: suspend () -> T,
): Load<T> {
    // Keyed only on keys, not generation: a key change starts a fresh state at Loading, while a
    // generation tick keeps the previous Ready or Failed value on screen until the new load
    // finishes.
    val state = remember(*keys) { mutableStateOf<Load<T>>(Load.Loading) }
    // Changing generation or a key cancels the running effect and starts a new one; because load
    // rethrows cancellation, a cancelled run never writes a Failed over the state.
    LaunchedEffect(generation, *keys) { state.value = load(s, loader) }
    return state.value
}

/** A [Tint] drawn as a palette colour. */
@Composable
fun tint(t: Tint): Color = when (t) {
    Tint.good -> Ink.good
    Tint.warn -> Ink.warn
    Tint.bad -> Ink.bad
    Tint.neutral -> Ink.secondary
}

/** A bulleted row: a small quiet dot, the [content], and — when [onClick] is given — a
 *  trailing next chevron, so the row reads as one you can open. */
@Composable
fun Bullet(onClick: (() -> Unit)?, content: @Composable () -> Unit) {
    // Only a row with onClick becomes clickable, so a null onClick gives a plain, inert bullet
    // with no ripple or chevron.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = T.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // The top padding drops the dot down so it sits level with the first line of text rather
        // than the row's top edge.
        Box(
            Modifier
                .padding(top = T.s2)
                .size(T.s1 + 2.dp)
                .clip(CircleShape)
                .background(Ink.quiet),
        )
        Spacer(Modifier.width(T.s3))
        // Weight lets the content take all width left after the dot, which pushes the optional
        // chevron to the far end.
        Box(Modifier.weight(1f)) { content() }
        if (onClick != null) {
            Spacer(Modifier.width(T.s2))
            Icon(NIcons.next, null, Modifier.size(16.dp), tint = Ink.quiet)
        }
    }
}

/** A card that stacks its bullets one after another; [Bullet] adds its own vertical
 *  padding, so no divider is needed between them. */
@Composable
fun BulletCard(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(T.r))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = T.s4, vertical = T.s1),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/** An accent row that runs [close], then opens the route a one-tap [fix] names, if any. */
@Composable
fun FixRow(fix: Fix, open: (String) -> Unit, close: () -> Unit = {}) {
    // The route is read once per composition; a null route makes the row only run close.
    val route = fix.route
    Row(
        Modifier
            .padding(vertical = T.s1)
            .clickable {
                // close runs before open, so a sheet or dialog hosting the row is dismissed before
                // navigation starts.
                close()
                if (route != null) open(route)
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill = false lets a long label shrink and wrap instead of pushing the
        // chevron off the row, without stretching a short one.
        Text(fix.label, Modifier.weight(1f, fill = false), color = Ink.accent, style = TypeScale.label)
        Spacer(Modifier.width(T.s1))
        Icon(NIcons.next, null, Modifier.size(16.dp), tint = Ink.accent)
    }
}

/** A tinted card: the notice's title and each line, and under a line the one-tap fix that
 *  goes with it, if any. */
@Composable
fun NoticeCard(notice: Notice, color: Color, icon: ImageVector, open: (String) -> Unit) {
    // The background uses the notice colour at 0.16 alpha in dark mode and 0.08 in light, so the
    // same colour reads as a faint wash on either theme.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(T.r))
            .background(color.copy(alpha = if (Ink.dark) 0.16f else 0.08f))
            .padding(T.s4),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(19.dp), tint = color)
            Spacer(Modifier.width(T.s3))
            Text(notice.title, color = color, style = TypeScale.label)
        }
        Spacer(Modifier.height(T.s3))
        // Lines and fixes are paired by index: fix i is drawn under line i.
        notice.lines.forEachIndexed { i, line ->
            Row(Modifier.padding(bottom = T.s1), verticalAlignment = Alignment.Top) {
                Box(
                    Modifier
                        .padding(top = 9.dp, end = T.s3)
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(color),
                )
                Text(line, color = Ink.primary, style = TypeScale.body)
            }
            // getOrNull lets fixes be shorter than lines, for example 3 lines with 1 fix shows a
            // fix under the first line only; fixes past the last line are not drawn.
            notice.fixes.getOrNull(i)?.let {
                Box(Modifier.padding(start = T.s4, bottom = T.s2)) {
                    // FixRow is called without close, so tapping only opens the route.
                    FixRow(it, open)
                }
            }
        }
    }
}

/** Asks for a reason before an act. The confirm stays off until [reasonValid], unless the
 *  reason is [optional]; [hint] is the helper text under the field. */
@Composable
fun ReasonDialog(
    strings: Strings,
    title: String,
    label: String,
    confirm: String,
    body: String? = null,
    destructive: Boolean = false,
    onDismiss: () -> Unit,
    hint: String = strings.get(K.overrideHint),
    optional: Boolean = false,
    onConfirm: (String) -> Unit,
) {
    // The typed reason lives only while the dialog is composed; closing and reopening starts from
    // an empty field.
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        // A destructive confirm warns in red and carries an icon; the calm acts don't.
        icon = if (destructive) {
            { Icon(NIcons.warn, null) }
        } else {
            null
        },
        title = { Text(title, style = TypeScale.heading) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A null body leaves the field directly under the title with no spacer.
                if (body != null) {
                    Text(body, color = Ink.secondary, style = TypeScale.caption)
                    Spacer(Modifier.height(T.s5))
                }
                // An edit that would pass 1000 characters is dropped whole, so a paste taking 990
                // characters to 1005 leaves the text at 990. Equal minLines and maxLines keep the
                // field a fixed three lines tall.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { if (it.length <= 1000) reason = it },
                    label = { Text(label) },
                    supportingText = { Text(hint, style = TypeScale.caption) },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 3,
                    minLines = 3,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onDismiss(); onConfirm(reason.trim()) },
                enabled = optional || reasonValid(reason),
                // A destructive confirm is red; the calm acts keep the primary button.
                colors = if (destructive) ButtonDefaults.buttonColors(containerColor = Ink.bad) else ButtonDefaults.buttonColors(),
            ) { Text(confirm, style = TypeScale.label) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.get(K.cancel), style = TypeScale.label) } },
    )
}

/**
 * Draws the overall health value and a bar in the same tone, then every score line; rows and
 * overCap share one list, and fairness lines follow under a hairline only when there are any.
 */
@Composable
fun ScoreCard(s: Strings, v: ScoreView) {
    NCard {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                s.get(K.scheduleHealth),
                Modifier.weight(1f),
                color = Ink.primary,
                style = TypeScale.heading,
            )
            Text(v.health, color = tint(v.healthTone), style = TypeScale.figure)
        }
        Spacer(Modifier.height(T.s4))
        // progress is passed as a lambda, so v.fraction is read when the bar is drawn.
        LinearProgressIndicator(
            progress = { v.fraction },
            modifier = Modifier
                .fillMaxWidth()
                .height(T.s2)
                .clip(CircleShape),
            color = tint(v.healthTone),
            trackColor = Ink.line,
        )
        Spacer(Modifier.height(T.s5))
        (v.rows + v.overCap).forEach { ScoreRow(it) }
        if (v.fairness.isNotEmpty()) {
            HairLine()
            Spacer(Modifier.height(T.s3))
            v.fairness.forEach { ScoreRow(it) }
        }
    }
}

/**
 * One label and value line; the tone goes to the value when there is one, otherwise to the label
 * itself.
 */
@Composable
fun ScoreRow(l: ScoreLine) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = T.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example tone warn with an empty value gives a warn-coloured label, while warn with
        // value "3" keeps the label secondary and colours the "3"; neutral never colours the
        // label.
        Text(
            l.label,
            Modifier.weight(1f),
            color = if (l.value.isEmpty() && l.tone != Tint.neutral) tint(l.tone) else Ink.secondary,
            style = TypeScale.caption,
        )
        // With no value, no spacer is added, so an empty-value line is the label alone across the
        // full width.
        if (l.value.isNotEmpty()) {
            Spacer(Modifier.width(T.s3))
            // The value stays left-to-right in every script.
            LtrText(
                l.value,
                TypeScale.label,
                if (l.tone == Tint.neutral) Ink.primary else tint(l.tone),
            )
        }
    }
}

/**
 * Lists quality score lines, then the leads check with its gaps, then whether everyone has shifts
 * and who was left out.
 */
@Composable
fun QualityCard(s: Strings, q: QualityView) {
    NCard {
        Text(s.get(K.qualityTitle), color = Ink.primary, style = TypeScale.heading)
        Spacer(Modifier.height(T.s4))
        q.rows.forEach { ScoreRow(it) }
        Spacer(Modifier.height(T.s2))
        // leadsOk picks both icon and colour together: a green check when true, an amber warning
        // otherwise, always followed by q.leadsLine.
        Line(
            if (q.leadsOk) NIcons.check else NIcons.warn,
            if (q.leadsOk) Ink.good else Ink.warn,
            q.leadsLine,
        )
        // Each lead gap on its own indented line.
        q.leadGaps.forEach { gap ->
            Text(gap, Modifier.padding(start = T.s7, bottom = T.s1), color = Ink.secondary, style = TypeScale.caption)
        }
        // The everyone line appears only when q.everyone is set; leftOut names are drawn
        // regardless, one warning line each.
        if (q.everyone) {
            Line(NIcons.check, Ink.good, s.get(K.everyoneHasShifts))
        }
        q.leftOut.forEach { name -> Line(NIcons.warn, Ink.warn, name) }
    }
}

/**
 * An icon and body text row used by QualityCard; the 2dp top padding sets the 16dp icon level with
 * the first text line.
 */
@Composable
private fun Line(icon: ImageVector, color: Color, text: String) {
    Row(Modifier.padding(bottom = T.s2), verticalAlignment = Alignment.Top) {
        Icon(icon, null, Modifier.padding(top = 2.dp).size(16.dp), tint = color)
        Spacer(Modifier.width(T.s3))
        Text(text, color = Ink.primary, style = TypeScale.body)
    }
}

/** The figures: the staff average, then a row per person, with a warning on any row that
 *  carries an outside share. */
@Composable
fun FiguresTable(s: Strings, v: FiguresView) {
    // With no rows the early return skips everything else, including the holidays note and the
    // average card.
    if (v.rows.isEmpty()) {
        EmptyState(s.get(K.rosterHubFiguresEmpty))
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
        // The holidays-unset note sits above the average so it qualifies all figures that follow.
        if (v.holidaysUnset) {
            Text(s.get(K.rosterHubHolidaysUnset), color = Ink.secondary, style = TypeScale.caption)
        }
        // The staff average.
        NCard {
            Text(
                s.get(K.rosterHubFigAverage),
                color = Ink.primary,
                style = TypeScale.label,
            )
            Spacer(Modifier.height(T.s1))
            Cells(v.average)
        }
        // Each person's row is a plain column, not a card, which sets it apart from the carded
        // average.
        for (row in v.rows) {
            Column(Modifier.padding(top = T.s1)) {
                Text(row.name, color = Ink.primary, style = TypeScale.label)
                Spacer(Modifier.height(T.s1))
                Cells(row.cells)
                // The row-level outside flag adds one warning line under the cells; Cells
                // separately colours each cell whose own outside flag is set.
                if (row.outside) {
                    Row(
                        Modifier.padding(top = T.s1),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(NIcons.warn, null, Modifier.size(14.dp), tint = Ink.warn)
                        Spacer(Modifier.width(T.s1))
                        Text(
                            s.get(K.equalOutsideShare),
                            color = Ink.secondary,
                            style = TypeScale.caption,
                        )
                    }
                }
            }
        }
    }
}

/** One row's cells, wrapping as needed. Labels flow with the script; the values stay
 *  left-to-right. */
@Composable
private fun Cells(cells: List<FigureCell>) {
    // FlowRow wraps cells onto new lines when they exceed the width, keeping the T.s4 gap between
    // cells.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s4)) {
        for (cell in cells) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The trailing space inside the label string keeps it apart from the value, since
                // the two sit in a Row with no spacer.
                Text(
                    "${cell.label} ",
                    color = Ink.secondary,
                    style = TypeScale.caption,
                )
                // An outside cell shows its value in the warning colour; the label stays secondary
                // either way.
                LtrText(
                    cell.value,
                    TypeScale.label,
                    if (cell.outside) Ink.warn else Ink.primary,
                )
            }
        }
    }
}

/** A generation counter for [rememberLoad]. */
@Composable
fun rememberGeneration(): MutableIntState = remember { mutableIntStateOf(0) }

/** A button that runs the duty rota's action, held disabled while it runs. */
@Composable
fun DutyRotaButton(
    rota: DutyRota,
    scheduleId: String,
) {
    val context = LocalContext.current
    val toaster = LocalToast.current
    // The scope is tied to this composable, so leaving the screen cancels a running rota action.
    val scope = rememberCoroutineScope()
    // Held while it runs, so a double-tap can't start it twice.
    val running = remember { mutableStateOf(false) }
    // running is set before the coroutine starts, so the button is already disabled when a second
    // tap could arrive; runDutyRota receives the same state object.
    TonalButton(
        enabled = !running.value,
        onClick = {
            running.value = true
            scope.launch {
                runDutyRota(context, rota, scheduleId, toaster, running)
            }
        },
    ) { Text(rota.action, style = TypeScale.label) }
}
