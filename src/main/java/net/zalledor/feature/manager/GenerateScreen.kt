/*
 * Loads the preparation view for the head's department, polls the generation job while a polling
 * flag is set, and renders the period, analysis, stage progress, rule clashes and, after
 * completion, a quality report with a link to review. Data flows one way: gen.prepare fills
 * prepared, gen.poll fills job, and quality.view fills the report once the job has finished. The
 * reload and polling state values key the two effects, so changing them restarts or stops that
 * work. Generation can only start once the preparation view has a schedule id and reports
 * canGenerate.
 */
package net.zalledor.feature.manager

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Generation
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.JobView
import net.zalledor.shared.manager.Notice
import net.zalledor.shared.manager.PrepareView
import net.zalledor.shared.manager.Quality
import net.zalledor.shared.manager.failureMessage

/**
 * The schedule-generation screen: shows the prepared period and its analysis,
 * runs the generation job while polling its stages, and once the job has
 * finished offers the quality report and the way on to review and approval.
 */
@Composable
fun GenerateScreen(
    roster: HeadRoster,
    gen: Generation,
    quality: Quality,
    s: Strings,
    onBack: () -> Unit,
    open: (String) -> Unit,
    replace: (String) -> Unit
) {
    // A null department skips preparation entirely and shows the forbidden empty state instead of
    // the form.
    val dept = roster.dept
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // A counter, not a flag: each increment from the Failed retry changes the effect key below and
    // reruns preparation.
    val reload = remember { mutableIntStateOf(0) }
    // Holds one of Loading, Failed or Ready, matched exhaustively by the when further down.
    val prepared = remember { mutableStateOf<Load<PrepareView>>(Load.Loading) }
    // Stays null until the first poll returns a job, which keeps the whole progress section
    // hidden.
    val job = remember { mutableStateOf<JobView?>(null) }
    // Drives the polling loop, the button label and whether the button is enabled.
    val polling = remember { mutableStateOf(false) }

    // Setting Loading first means a retry shows the skeleton again rather than leaving the
    // previous failure on screen.
    LaunchedEffect(reload.intValue) {
        if (dept == null) return@LaunchedEffect
        prepared.value = Load.Loading
        prepared.value = load(s) { PrepareGenerationAction(gen, dept, roster)() }
    }

    // Keyed on the flag, so setting it to false ends the loop at its next check and setting it to
    // true starts it again.
    LaunchedEffect(polling.value) {
        while (polling.value) {
            // The wait comes before each poll, so the first result arrives only after one delay
            // from gen.nextDelayMillis.
            delay(gen.nextDelayMillis())
            try {
                // A null result leaves job unchanged and the loop keeps going; a terminal job
                // clears the flag and ends polling.
                gen.poll()?.also {
                    job.value = it
                    if (it.terminal) polling.value = false
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving the screen or a key change ends the
                // coroutine instead of being reported as a failure toast.
                throw error
            } catch (error: Throwable) {
                // Stop polling and tell the user why.
                polling.value = false
                toast.show(failureMessage(error, s))
            }
        }
    }
    NScreen(s[K.generateTitle], onBack, s[K.back]) { pad ->
        if (dept == null) {
            Column(Modifier.padding(pad)) {
                EmptyState(s[K.forbiddenTitle], s[K.forbiddenBody], icon = NIcons.lock)
            }
        } else Column(Modifier.padding(pad).fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4)) {
            // The period, analysis and button depend on the preparation result, while the progress
            // section below depends only on job.
            when (val state = prepared.value) {
                Load.Loading -> LoadingSkeleton(4, 56)
                is Load.Failed -> Failed(state, s) { reload.intValue++ }
                is Load.Ready -> {
                    val view = state.value
                    SectionHeader(s[K.period])
                    NCard { Row(verticalAlignment = Alignment.CenterVertically) { Icon(NIcons.date, null, Modifier.size(20.dp), Ink.accent); Spacer(Modifier.width(T.s4)); Column { LtrText(view.period, TypeScale.label, Ink.primary); Spacer(Modifier.height(T.s1)); Text(view.days, style = TypeScale.caption, color = Ink.secondary) } } }
                    // The single overlap text is wrapped as a one-item notice and shown even when
                    // no schedule id exists yet.
                    view.overlap?.let { Spacer(Modifier.height(T.s4)); NoticeCard(Notice(s[K.cannotGenerate], listOf(it), emptyList()), Ink.warn, NIcons.warn, open) }
                    // The analysis, blockers, warnings and the generate button appear only when
                    // preparation produced a schedule id.
                    if (view.scheduleId != null) {
                        SectionHeader(s[K.analysisTitle])
                        // Rows with a route become clickable and show a chevron; the hairline goes
                        // before every row except the first.
                        if (view.analysis.isNotEmpty()) NCard { view.analysis.forEachIndexed { i, row -> if (i > 0) HairLine(); Row(Modifier.fillMaxWidth().then(row.route?.let { route -> Modifier.clickable { open(route) } } ?: Modifier).padding(vertical = T.s3), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(row.label, style = TypeScale.caption, color = Ink.quiet); Spacer(Modifier.height(2.dp)); Text(row.facts, style = TypeScale.body, color = Ink.primary) }; if (row.route != null) Icon(NIcons.next, null, Modifier.size(16.dp), Ink.quiet) } } }
                        view.blockers?.let { Spacer(Modifier.height(T.s4)); NoticeCard(it, Ink.bad, NIcons.warn, open) }
                        view.warnings?.let { Spacer(Modifier.height(T.s3)); NoticeCard(it, Ink.warn, NIcons.warn, open) }
                        Spacer(Modifier.height(T.s6))
                        // Captured once per composition, so the label and enabled state below
                        // always agree.
                        val generating = polling.value
                        PrimaryButton(s[if (generating) K.generating else K.generateNow], false, {
                            // Runs in the screen's composition scope; once the job has started, the
                            // polling effect above follows it.
                            scope.launch { StartGenerationAction(gen, toast, s, job, polling)(this) }
                        }, enabled = view.canGenerate && !generating)
                    }
                }
            }
            // Shown whenever a job view exists, independent of the preparation state above it.
            job.value?.let { progress ->
                Spacer(Modifier.height(T.s6))
                Stages(s, gen.stageLabels, progress, polling.value)
                // A null or empty clash list hides the panel entirely.
                progress.clash?.takeIf { it.isNotEmpty() }?.let { rules ->
                    Spacer(Modifier.height(T.s4))
                    // The tint is stronger in dark mode: 0.16 alpha against 0.08 in light mode.
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(T.r)).background(Ink.bad.copy(alpha = if (Ink.dark) .16f else .08f)).padding(T.s4)) {
                        Row(verticalAlignment = Alignment.CenterVertically) { Icon(NIcons.warn, null, Modifier.size(19.dp), Ink.bad); Spacer(Modifier.width(T.s3)); Text(s[K.rulesClashTitle], style = TypeScale.label, color = Ink.bad) }
                        Spacer(Modifier.height(T.s3)); Text(s[K.rulesClashBody], style = TypeScale.body, color = Ink.primary)
                        Spacer(Modifier.height(T.s3))
                        rules.forEach { rule -> Text(rule.name, style = TypeScale.label, color = Ink.primary); Spacer(Modifier.height(T.s1)); rule.fix?.let { FixRow(it, open) }; Spacer(Modifier.height(T.s3)) }
                    }
                }
                progress.notices.forEach { Spacer(Modifier.height(T.s3)); NoticeCard(it, Ink.bad, NIcons.warn, open) }
                // The report and the review button need both a finished job and a schedule id from
                // gen; without either, nothing is shown.
                if (progress.finished) {
                    gen.scheduleId?.let { scheduleId ->
                        Spacer(Modifier.height(T.s6))
                        // This retry counter is remembered inside the branch, so it restarts at
                        // zero if the branch leaves composition.
                        val loadTry = remember { mutableIntStateOf(0) }
                        // A retry increments loadTry, which changes the value passed here; the
                        // schedule id is passed as well.
                        when (val qualityLoad = rememberLoad(s, loadTry.intValue, scheduleId) { LoadQualityAction(quality, scheduleId)() }) {
                            Load.Loading -> LoadingSkeleton(4, 28)
                            is Load.Failed -> Failed(qualityLoad, s) { loadTry.intValue++ }
                            is Load.Ready -> QualityCard(s, qualityLoad.value)
                        }
                        Spacer(Modifier.height(T.s4))
                        // Navigates with replace rather than open, using the same schedule id the
                        // quality report was loaded for.
                        PrimaryButton(s[K.reviewAndApprove], false, { replace("/m/schedule/$scheduleId") })
                    }
                }
            }
        }
    }
}

/**
 * Renders one row per stage label. A negative stage is shown as stage 0 only while running, so a
 * job that is running but has not reported a stage gets a spinner on the first row, while a
 * stopped one marks no row active. For example, stage 2 makes rows 0 and 1 done and row 2 active,
 * and a finished view marks every row done and none active.
 */
@Composable
private fun Stages(strings: Strings, labels: List<String>, view: JobView, running: Boolean) {
    val stage = if (view.stage >= 0 || !running) view.stage else 0
    NCard {
        labels.forEachIndexed { index, label ->
            val done = view.finished || (stage >= 0 && index < stage)
            val active = !view.finished && index == stage
            // Animates between 0 and 1 so the active row's tint fades in and out, scaled by 0.2 in
            // dark mode or 0.1 in light mode.
            val highlight by animateFloatAsState(if (active) 1f else 0f, label = "stage")
            Row(Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(T.rSm)).background(Ink.accent.copy(alpha = (if (Ink.dark) .2f else .1f) * highlight)).padding(horizontal = T.s3), verticalAlignment = Alignment.CenterVertically) {
                // The icon is chosen in order: a check if done, a spinner if active and running, a
                // filled dot if active but stopped, otherwise an outlined ring.
                Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) { if (done) Icon(NIcons.check, null, Modifier.size(18.dp), Ink.good) else if (active && running) CircularProgressIndicator(Modifier.size(15.dp), strokeWidth = 2.dp) else if (active) Box(Modifier.size(10.dp).clip(CircleShape).background(Ink.accent)) else Box(Modifier.size(8.dp).clip(CircleShape).border(1.4.dp, Ink.line, CircleShape)) }
                Spacer(Modifier.width(T.s3)); Text(label, style = if (active) TypeScale.label.copy(fontWeight = FontWeight.SemiBold) else TypeScale.body, color = Ink.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The time-limit note sits inside the same card, after every stage row.
        if (view.timeLimited) { Spacer(Modifier.height(T.s3)); TimeLimited(strings) }
    }
}

/**
 * A single warning row with an icon and caption text, shown by Stages when the job view reports
 * timeLimited.
 */
@Composable fun TimeLimited(s: Strings) = Row(Modifier.padding(horizontal = T.s3), verticalAlignment = Alignment.Top) { Icon(NIcons.warn, null, Modifier.size(16.dp), Ink.warn); Spacer(Modifier.width(T.s2)); Text(s[K.timeLimited], style = TypeScale.caption, color = Ink.secondary) }
