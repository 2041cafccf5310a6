/*
 * The head nurse's roster setup page: the next roster's period and notice (publish lead and swap
 * notice, changed in a sheet), the first start day while none is chosen (a month grid and a
 * confirmation), the team and the ward's shifts, and the suggested staffing with its apply action.
 * Everything it shows comes from Setup's view; each save reloads it.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader
import net.zalledor.design.ShiftChip
import net.zalledor.design.StepButton
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Setup
import net.zalledor.shared.manager.SetupView

/** Roster setup of the head's ward; without a ward only the forbidden state shows. */
@Composable
fun RosterSetupScreen(setup: Setup, dept: String?, s: Strings, onBack: () -> Unit) {
    // The generation counter is the page's reload signal: the Failed retry and every save path
    // below bump its intValue, and rememberLoad gets that value together with dept alongside the
    // loader.
    val generation = rememberGeneration()
    NScreen(title = s.get(K.rosterSetupTitle), onBack = onBack, backLabel = s.get(K.back)) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4)) {
            // With no ward there is nothing to load, so the Column's content returns right after
            // drawing Forbidden and the when below never runs.
            if (dept == null) return@Column Forbidden(s)
            when (val v = rememberLoad(s, generation.intValue, dept) { loadSetupView(setup, dept) }) {
                Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 72)
                is Load.Failed -> Failed(v, s) { generation.intValue++ }
                is Load.Ready -> SetupBody(setup, dept, s, v.value, generation)
            }
        }
    }
}

/**
 * Lays out a loaded SetupView as period, first start, team and shifts, plus a suggestion section
 * when there is one. It owns the flags that raise the notice sheet and the apply dialog, and
 * passes reload or generation to each save so that a save reads the view again.
 */
@Composable
private fun SetupBody(setup: Setup, dept: String, s: Strings, v: SetupView, generation: MutableIntState) {
    // The trailing Unit makes this a () -> Unit; without it the postfix increment's Int would be
    // the lambda's value and it would not fit the reload and saved parameters.
    val reload = { generation.intValue++; Unit }
    // notice and applying are plain flags, and each overlay below is composed only while its flag
    // is true.
    var notice by remember { mutableStateOf(false) }
    var applying by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // LocalToast is read here because a CompositionLocal can only be read during composition,
    // while the saves run later in coroutines launched from scope.
    val toaster = LocalToast.current

    SectionHeader(s.get(K.rosterSetupPeriod))
    // Tapping the period card is the only way into the notice sheet.
    NCard(onClick = { notice = true }) {
        Text(v.periodLine, style = TypeScale.label, color = Ink.primary)
        Text(v.publishLine, style = TypeScale.caption, color = Ink.secondary)
    }
    SectionHeader(s.get(K.rosterFirstStart))
    NCard { Text(v.firstStartLine, style = TypeScale.body, color = Ink.secondary) }
    // The picker shows only while no first start is chosen and the setup allows editing it, so a
    // reload whose view reports a chosen day removes it.
    if (!v.firstStartChosen && v.setup.editFirstStart) FirstStartPicker(setup, dept, s, v, reload)

    SectionHeader(s.get(K.rosterSetupTeam))
    NCard {
        Text(v.nursesLine, style = TypeScale.label, color = Ink.primary)
        Text(v.leadLine, style = TypeScale.caption, color = Ink.secondary)
    }
    SectionHeader(s.get(K.rosterSetupShifts))
    NCard {
        // One row per ward shift; a shift with an empty coverage string shows the localized none
        // text instead.
        for (w in v.setup.shifts) Row(Modifier.padding(vertical = T.s2), verticalAlignment = Alignment.CenterVertically) {
            ShiftChip(w.code)
            Spacer(Modifier.width(T.s3))
            Column(Modifier.weight(1f)) {
                Text(w.label + " · " + w.time, style = TypeScale.label, color = Ink.primary)
                Text(w.hours, style = TypeScale.caption, color = Ink.secondary)
                Text(w.coverage.ifEmpty { s.get(K.rosterCoverageNone) }, style = TypeScale.caption, color = Ink.quiet)
            }
        }
    }
    // With no suggestion the whole coverage section is skipped, and the apply button needs
    // canApply as well.
    v.suggestion?.let { sug ->
        SectionHeader(s.get(K.rosterSetupCoverage))
        NCard {
            for (l in sug.lines) Row(Modifier.padding(vertical = T.s1), verticalAlignment = Alignment.CenterVertically) {
                ShiftChip(l.code)
                Spacer(Modifier.width(T.s3))
                Text(l.line, style = TypeScale.label, color = Ink.primary)
            }
            Text(sug.capacity, style = TypeScale.caption, color = Ink.secondary)
            // Notes come before reasons, each on its own caption line.
            for (n in sug.notes + sug.reasons) Text(n, style = TypeScale.caption, color = Ink.quiet)
            if (sug.canApply) {
                Spacer(Modifier.height(T.s3))
                TonalButton({ applying = true }, Modifier.fillMaxWidth()) { Text(s.get(K.rangePickerApply), style = TypeScale.label) }
            }
        }
    }
    // Asks before the suggested staffing levels replace the ward's: the dialog repeats them.
    if (applying) ConfirmDialog(
        s.get(K.rosterSetupCoverage), v.suggestion?.let { sug -> (sug.lines.map { "${it.code} ${it.line}" } + sug.capacity).joinToString("\n") }.orEmpty(),
        s.get(K.rangePickerApply), s.get(K.cancel), false,
        {
            // Clearing applying closes the dialog before the save starts; ConfirmDialog then also
            // runs the dismiss lambda, which clears it again. The save gets generation itself
            // rather than reload.
            applying = false
            scope.launch { suggestedSave(setup, dept, toaster, generation) }
        },
        { applying = false },
    )
    // The notice sheet gets reload as its saved callback, so a saved notice re-reads the view.
    if (notice) NoticeSheet(setup, dept, s, v, { notice = false }, reload)
}

/** The month grid of the first start day; a tapped day asks before it is saved. */
@Composable
private fun FirstStartPicker(setup: Setup, dept: String, s: Strings, v: SetupView, reload: () -> Unit) {
    // The shown month starts at firstMonth(v) and moves only through shiftMonth; remember has no
    // keys, so a reload of v keeps the month the head stepped to.
    var first by remember { mutableStateOf(setup.firstMonth(v)) }
    var picked by remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    NCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each step button gets a null action when canGoBack or canGoOn refuses the shown
            // month.
            StepButton(NIcons.Previous, s.get(K.periodPrevious), if (setup.canGoBack(v, first)) { { first = setup.shiftMonth(first, -1) } } else null)
            Text(setup.monthTitle(first), Modifier.weight(1f), style = TypeScale.label, color = Ink.primary, textAlign = TextAlign.Center)
            StepButton(NIcons.Next, s.get(K.periodNext), if (setup.canGoOn(v, first)) { { first = setup.shiftMonth(first, 1) } } else null)
        }
        Row(Modifier.fillMaxWidth()) {
            for (h in setup.weekdayHeads()) Text(h, Modifier.weight(1f), style = TypeScale.caption, color = Ink.quiet, textAlign = TextAlign.Center)
        }
        // month() is cut into rows of seven; for example 30 entries give four full rows and a
        // fifth of two, whose five other cells stay empty through getOrNull.
        for (week in setup.month(v, first).chunked(7)) Row(Modifier.fillMaxWidth()) {
            // Every row has seven equally weighted boxes, so the day columns line up under the
            // weekday heads.
            for (c in 0 until 7) Box(Modifier.weight(1f).padding(vertical = T.s2), contentAlignment = Alignment.Center) {
                val day = week.getOrNull(c) ?: return@Box
                val iso = day.iso
                // Only an enabled day that has an iso string is clickable; tapping it stores the
                // iso in picked, which raises the confirmation.
                Text(
                    day.day,
                    Modifier.then(if (day.enabled && iso != null) Modifier.clickable { picked = iso } else Modifier),
                    style = TypeScale.label,
                    color = if (day.enabled) Ink.primary else Ink.quiet,
                )
            }
        }
    }
    // The save receives a callback that clears picked, plus reload and busy; cancelling only
    // clears picked, so nothing is written.
    picked?.let { iso ->
        ConfirmDialog(
            s.get(K.rosterFirstStartConfirmTitle), setup.firstStartConfirm(iso), s.get(K.save), s.get(K.cancel), false,
            { busy.value = true; scope.launch { firstStartSheetSave(setup, dept, iso, toaster, { picked = null }, reload, busy) } },
            { picked = null },
        )
    }
}

/** The notice sheet: days before the start to publish, and the swap notice, each stepped by one. */
@Composable
private fun NoticeSheet(setup: Setup, dept: String, s: Strings, v: SetupView, onDismiss: () -> Unit, saved: () -> Unit) {
    // The sheet leaves composition when notice is false, so each opening seeds lead and swap from
    // the current view's values.
    val lead = remember { mutableIntStateOf(setup.lead(v)) }
    val swap = remember { mutableIntStateOf(setup.swap(v)) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    NSheet(onDismiss) {
        Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
            Text(s.get(K.noticeSheetTitle), style = TypeScale.heading, color = Ink.primary)
            // Pairing each label with its own state lets one row layout serve both counts.
            for ((label, state) in listOf(s.get(K.publishLeadDays) to lead, s.get(K.swapNoticeDays) to swap)) {
                Row(Modifier.padding(vertical = T.s2), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), style = TypeScale.label, color = Ink.primary)
                    // Minus gets no action at zero, so neither count goes below 0, while plus has
                    // no upper bound here.
                    StepButton(NIcons.Previous, "-", if (state.intValue > 0) { { state.intValue-- } } else null)
                    Text(setup.daysText(state.intValue), style = TypeScale.label, color = Ink.primary)
                    StepButton(NIcons.Next, "+", { state.intValue++ })
                }
            }
            // busy is set before the launch, and noticeSheetSave receives both states along with
            // busy, onDismiss and saved.
            PrimaryButton(s.get(K.save), loading = busy.value, onClick = {
                busy.value = true
                scope.launch { noticeSheetSave(setup, dept, v, toaster, onDismiss, saved, lead, swap, busy) }
            })
        }
    }
}
