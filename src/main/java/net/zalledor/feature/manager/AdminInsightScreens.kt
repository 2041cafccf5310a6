/*
 * The admin's insight screens: store reviews and pilot statistics, with their small display
 * pieces (a rounded bar filled to a fraction, a filter chip with an optional left-to-right label
 * and close icon, a five-star rating row; all stateless, so callers own the values and the click
 * handling). Each part follows under its own section comment: the store reviews screen, its tab
 * body and helpers, the review card, the labelled dropdown, the reply sheet; then the pilot
 * statistics screen with its tab, handlers, metric card and sheet, and baseline sheet and rows.
 */
package net.zalledor.feature.manager

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import net.zalledor.design.BarIcon
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LocalToaster
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.Segmented
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.shared.admin.BaselineEntry
import net.zalledor.shared.admin.PilotFilter
import net.zalledor.shared.admin.PilotMetric
import net.zalledor.shared.admin.PilotStats
import net.zalledor.shared.admin.PilotView
import net.zalledor.shared.admin.PromptsView
import net.zalledor.shared.admin.ReplyTemplate
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.ReviewFigure
import net.zalledor.shared.admin.ReviewFilter
import net.zalledor.shared.admin.ReviewSummary
import net.zalledor.shared.admin.StarBar
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.admin.StoreStatus
import net.zalledor.shared.admin.Suggestion
import net.zalledor.shared.admin.VersionBar
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.api.Failure
import net.zalledor.shared.requests.Answer

@Composable
fun Bar(fraction: Float, modifier: Modifier = Modifier) {
    Box(
        modifier.fillMaxWidth().height(T.s2).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill is clamped so it never spills past or inverts the track: 1.4 fills the whole
        // bar, and -0.2 draws no fill. The outer clip rounds the fill too.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().background(Ink.accent))
    }
}

@Composable
private fun Pill(label: String, selected: Boolean, ltr: Boolean = false, removable: Boolean = false, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            if (ltr) {
                // Left-to-right labels set their own selected and unselected tint, while plain
                // text takes the chip's colors.
                LtrText(label, TypeScale.label, if (selected) Ink.accent else Ink.secondary)
            } else {
                Text(label, style = TypeScale.label)
            }
        },
        trailingIcon = if (removable) { { Icon(NIcons.close, contentDescription = null, modifier = Modifier.size(16.dp)) } } else null,
    )
}

@Composable
fun Stars(rating: Int, said: String) {
    // Screen readers hear only said, because each star icon has a null description.
    Row(verticalAlignment = Alignment.Top,
        modifier = Modifier.semantics { contentDescription = said }) {
        // Stars up to rating are tinted warn, and the rest use line. A rating of 3 gives three
        // filled and two empty stars, a rating above 5 fills all five, and 0 fills none.
        for (n in 1..5) Icon(NIcons.star, null, Modifier.size(16.dp), tint = if (n <= rating) Ink.warn else Ink.line)
    }
}

/*
 * Shows store reviews for one filter at a time, with a summary and, when the filter is in list
 * mode, a paged list of review cards. A one-time counts fetch must finish first, and only then
 * does the keyed effect load the summary and first page. Filter changes and retries end in a new
 * filter or a bumped key, which restarts that effect; the bar action pulls the stores. Paging runs
 * `list` from the composition's coroutine scope, and replies patch the matching loaded row.
 */
/** Store reviews: a summary for the selected filter, a paged review list in list mode, and a reply sheet. */
@Composable
fun StoreReviewsScreen(
    r: StoreReviews,
    s: Strings,
    platform: String?,
    stars: String?,
    back: () -> Unit,
) {
    // Seeded once from `platform` and `stars`; because it is remembered, later changes to those
    // parameters leave the active filter as it is.
    val f = remember { mutableStateOf(r.start(platform, stars)) }
    // Stays false until `takeCounts` returns, so the summary and list effect starts doing work
    // only after that call.
    val booted = remember { mutableStateOf(false) }
    val summary = remember { mutableStateOf<ReviewSummary?>(null) }
    val summaryFail = remember { mutableStateOf<Load.Failed?>(null) }
    val items = remember { mutableStateOf<List<ReviewCard>>(emptyList()) }
    val page = remember { mutableIntStateOf(0) }
    val hasNext = remember { mutableStateOf(false) }
    val listLoading = remember { mutableStateOf(false) }
    val listFail = remember { mutableStateOf<Load.Failed?>(null) }
    // Set while the stores are pulled from the bar action, and while the prompts switch runs.
    val syncing = remember { mutableStateOf(false) }
    val promptBusy = remember { mutableStateOf(false) }
    // The review being replied to; the [ReplySheet] is shown while set.
    val replyTarget = remember { mutableStateOf<ReviewCard?>(null) }
    // Set while a reply is being submitted, so a second confirm does not post it again.
    val replySending = remember { mutableStateOf(false) }
    // Used only as an effect key. Bumping it restarts loading even when the filter is unchanged.
    val reloadKey = remember { mutableIntStateOf(0) }
    val coroutine = rememberCoroutineScope()
    val toaster = LocalToast.current

    // Loads the current page of the active filter; with [append] the rows are added to the ones already shown.
    suspend fun list(append: Boolean) {
        if (append) storeReviewsLoadMore(s, r, page, listLoading, f, items, hasNext, listFail)
        else storeReviewsReloadList(s, r, page, listLoading, f, items, hasNext, listFail)
    }

    // Fetch the counts once; the loaders below wait for this (a list seen in full acknowledges them).
    LaunchedEffect(Unit) {
        r.takeCounts()
        booted.value = true
    }
    // A change to any key cancels the running effect, including its summary child, and starts
    // again. A tab change sets the filter and bumps the key in one event, so there is a single
    // restart.
    LaunchedEffect(f.value, reloadKey.intValue, booted.value) {
        if (!booted.value) return@LaunchedEffect
        // The summary request runs as a child coroutine, alongside the list load below, rather
        // than before it.
        launch {
            // The previous summary stays on screen until a new one succeeds.
            storeReviewsLoadSummary(s, r, f, summary, summaryFail)
        }
        // Reload the first page when the filter shows a list.
        if (f.value.listMode) list(false)
    }
    fun reload() { reloadKey.intValue += 1 }

    TabPage(
        s.get(K.strTitle),
        back,
        s,
        {
            // The bar action pulls every store; while it runs, the syncing caption stands in.
            if (syncing.value) {
                Text(s.get(K.strSyncing), color = Ink.secondary, style = TypeScale.caption)
            } else {
                BarIcon(NIcons.Refresh, s.get(K.strSyncNow)) { syncReviews(coroutine, syncing, r, toaster, reloadKey, true) }
            }
        },
    ) { generation, _ ->
        StoreReviewsTabPage(
            generation = generation,
            reviews = r,
            strings = s,
            refreshState = reloadKey,
            filterState = f,
            summaryState = summary,
            summaryFailedState = summaryFail,
            listFailedState = listFail,
            loadingState = listLoading,
            cardsState = items,
            hasMoreState = hasNext,
            openedState = replyTarget,
            promptBusyState = promptBusy,
            loadMore = {
                // A page already loading is not asked for twice; loadMore also retries a failed
                // first page.
                if (!listLoading.value) coroutine.launch { list(items.value.isNotEmpty()) }
            },
            onPrompt = { on -> storeReviewsRefresh(coroutine, promptBusy, r, toaster, reloadKey, on) },
        )
    }

    // Reply sheet; on success the returned card replaces the loaded row.
    replyTarget.value?.let { source ->
        ReplySheet(
            source, r, s, r.templates(r.templateLanguage()),
            { _, _, text ->
                if (!replySending.value) {
                    replySending.value = true
                    // submitReply clears replySending once the answer is in.
                    coroutine.launch {
                        submitReply(r, source, toaster, { updated ->
                            items.value = items.value.map { if (it.id == updated.id) updated else it }
                            replyTarget.value = null
                        }, mutableStateOf(text), replySending)
                    }
                }
            },
            null,
            { replyTarget.value = null },
        )
    }
}

/*
 * Draws the body of the store reviews tab in Compose from state that the caller owns and passes in
 * as MutableState holders. This composable writes only three of them: refresh (a counter), filter
 * (the current ReviewFilter) and opened (the tapped card). Everything else (summary, cards,
 * loading, failures, hasMore, promptBusy) is only read here and filled by the caller. Every filter
 * change goes through a StoreReviews helper that returns a new ReviewFilter, which is then assigned
 * back into the shared filter state. Actions that need work elsewhere are handed out through
 * loadMore and onPrompt; a store's retry pulls that store here.
 */
// Body of the store reviews tab: filters, store status, then either the review
// list or the summary figures, distribution, trend and versions.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StoreReviewsTabPage(
    generation: Int,
    reviews: StoreReviews,
    strings: Strings,
    refreshState: MutableIntState,
    filterState: MutableState<ReviewFilter>,
    summaryState: MutableState<ReviewSummary?>,
    summaryFailedState: MutableState<Load.Failed?>,
    listFailedState: MutableState<Load.Failed?>,
    loadingState: MutableState<Boolean>,
    cardsState: MutableState<List<ReviewCard>>,
    hasMoreState: MutableState<Boolean>,
    openedState: MutableState<ReviewCard?>,
    promptBusyState: MutableState<Boolean>,
    loadMore: () -> Unit,
    onPrompt: (Boolean) -> Unit,
) {
    // Only refresh, filter and opened are declared as var, because those are the only states this
    // composable assigns; the others are val delegates and stay read-only here.
    var refresh by refreshState
    var filter by filterState
    val summary by summaryState
    val summaryFailed by summaryFailedState
    val listFailed by listFailedState
    val loading by loadingState
    val cards by cardsState
    val hasMore by hasMoreState
    var opened by openedState
    val promptBusy by promptBusyState
    // A store's retry pulls that store; its name shows the syncing caption meanwhile.
    val syncingPlatform = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current

    // A new generation of the tab page reloads the reviews.
    LaunchedEffect(generation) {
        // The effect reruns only when generation changes, and generation 0 leaves refresh alone;
        // for example, a change from 0 to 1 raises refresh from n to n+1.
        if (generation > 0) refresh++
    }

    // The selected segment comes from filter.platform, and each tap assigns the copy returned by
    // withPlatform back to the shared filter.
    Segmented(reviews.storeChoices, filter.platform ?: "", { selectPlatform(reviews, filterState, it) })
    Text(strings.get(K.strFilterStars), Modifier.padding(top = T.s2), color = Ink.quiet, style = TypeScale.eyebrow)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
        // The star pills are always listed in the fixed order five down to one; hasStar decides
        // each pill's selected look, and a tap goes through toggleStar.
        listOf(5, 4, 3, 2, 1).forEach { stars ->
            Pill(reviews.starsLabel(stars), reviews.hasStar(filter, stars)) { toggleStar(reviews, stars, filterState) }
        }
    }
    // The version and language choices come from the loaded summary, so these rows are absent
    // until a summary exists and hide their headings when their lists are empty.
    summary?.let { current ->
        if (current.versionChoices.isNotEmpty()) {
            Text(strings.get(K.strFilterVersion), Modifier.padding(top = T.s2), color = Ink.quiet, style = TypeScale.eyebrow)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
                VersionPills(current, reviews, filterState)
            }
        }
        if (current.languageChoices.isNotEmpty()) {
            Text(strings.get(K.strFilterLanguage), Modifier.padding(top = T.s2), color = Ink.quiet, style = TypeScale.eyebrow)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
                LanguagePills(current, reviews, filterState)
            }
        }
    }
    // The period row is drawn only when periodLabel returns non-null; its single pill is always
    // selected and removable, and tapping it assigns the filter returned by clearPeriod.
    reviews.periodLabel(filter)?.let { period ->
        Text(strings.get(K.strFilterPeriod), Modifier.padding(top = T.s2), color = Ink.quiet, style = TypeScale.eyebrow)
        Pill(period, true, removable = true) { clearPeriod(reviews, filterState) }
    }
    Spacer(Modifier.height(T.s3))
    // A summary failure replaces the caption only while no summary is shown.
    Text(
        summaryFailed?.takeIf { summary == null }?.text ?: reviews.caption(summary?.count),
        color = Ink.secondary,
        style = TypeScale.caption,
    )
    Spacer(Modifier.height(T.s4))
    // The status card is shown only when the summary has a non-empty stores list; a store with a
    // problem gets a retry that pulls it again.
    summary?.stores?.takeIf { it.isNotEmpty() }?.let { stores ->
        OpsTitle(strings.get(K.strStatusTitle))
        NCard {
            StoreStatusRows(stores, scope, reviews, toaster, strings, syncingPlatform, refreshState)
        }
        Spacer(Modifier.height(T.s5))
    }
    // listMode picks between the paged review list and the summary view, and the back button
    // leaves list mode through reviews.summaryMode.
    if (filter.listMode) {
        TextButton(onClick = { summaryMode(reviews, filterState) }) {
            Text(strings.get(K.strBackToSummary), style = TypeScale.label)
        }
        // Copying the delegated state into a local val lets the null checks below smart-cast
        // failed.
        val failed = listFailed
        // The branches are checked in order: loading with no cards shows a skeleton, a failure
        // with no cards shows a retry that calls loadMore, and no cards at all shows the empty
        // state.
        if (loading && cards.isEmpty()) {
            LoadingSkeleton(4, 140)
        } else if (failed != null && cards.isEmpty()) {
            Failed(failed, strings) { loadMore() }
        } else if (cards.isEmpty()) {
            EmptyState(reviews.emptyTitle(filter), reviews.emptyBody(filter, summary), icon = NIcons.star)
        } else {
            cards.forEach { card ->
                Box(Modifier.padding(bottom = T.s3)) {
                    // Tapping a card only stores it in the shared opened state.
                    NCard { ReviewCardContent(card, { openCard(card, openedState) }, strings) }
                }
            }
            // Once some cards exist, a list failure is shown as a line of text under them instead
            // of replacing them.
            failed?.let {
                Text(it.text, Modifier.fillMaxWidth(), color = Ink.bad, style = TypeScale.caption)
            }
            // The load-more button depends only on hasMore and calls loadMore on each tap.
            if (hasMore) {
                TonalButton({ loadMore() }, Modifier.fillMaxWidth()) {
                    Text(strings.get(K.adminLoadMore), style = TypeScale.label)
                }
            }
        }
    } else {
        // Local copies again allow smart casts. A failure takes over the whole view only while no
        // summary has been loaded, so a summary that is already shown stays visible when a later
        // load fails.
        val current = summary
        val failed = summaryFailed
        if (current == null && failed != null) {
            // The retry raises the same refresh counter that the generation effect raises.
            Failed(failed, strings) { refresh++ }
        } else if (current == null) {
            LoadingSkeleton(3, 96)
        } else if (current.count == 0 && reviews.noFilter(filter)) {
            EmptyState(reviews.emptyTitle(filter), reviews.emptyBody(filter, current), icon = NIcons.star)
            Spacer(Modifier.height(T.s5))
            Prompts(reviews, strings, current, promptBusy) { onPrompt(it) }
        } else {
            NCard {
                // chunked(2) lays the figures out in rows of two, so 5 figures give rows of 2, 2
                // and 1; the lone last figure's weight-1 column then spans the full width, and
                // spacers go only between rows.
                current.figures.chunked(2).forEachIndexed { index, row ->
                    if (index > 0) Spacer(Modifier.height(T.s4))
                    Row {
                        row.forEach { figure ->
                            Column(
                                Modifier.weight(1f)
                                    .heightIn(min = T.tapMin)
                                    .clickable { drillInto(reviews, current, figure, filterState) }
                            ) {
                                LtrText(figure.value, TypeScale.figure, Ink.primary)
                                Spacer(Modifier.height(T.s1))
                                Text(figure.label, color = Ink.secondary, style = TypeScale.caption)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(T.s1))
            Text(strings.get(K.strPeriodsNote), Modifier.padding(horizontal = T.s2), color = Ink.quiet, style = TypeScale.caption)
            // The limited note is shown only when the summary carries one.
            current.limited?.let {
                Text(it, Modifier.padding(horizontal = T.s2), color = Ink.quiet, style = TypeScale.caption)
            }
            Spacer(Modifier.height(T.s5))
            OpsTitle(strings.get(K.strDistribution))
            NCard {
                // Each distribution row splits its width 3:4:2 between label, bar and count, and
                // tapping a row assigns the filter storeReviewsDrillStars builds.
                current.bars.forEach { bar ->
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = T.tapMin)
                            .clickable { storeReviewsDrillStars(reviews, bar, filterState) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(bar.label, Modifier.weight(3f), color = Ink.primary, style = TypeScale.label)
                        Bar(bar.fraction, Modifier.weight(4f).padding(horizontal = T.s2))
                        Box(Modifier.weight(2f), contentAlignment = Alignment.CenterEnd) {
                            LtrText(bar.value.toString(), TypeScale.label, Ink.primary)
                        }
                    }
                }
            }
            Spacer(Modifier.height(T.s5))
            OpsTitle(strings.get(K.strTrend))
            NCard {
                // The trend rows have no clickable modifier, unlike the distribution and version
                // rows, so they only display the week, its line and a bar.
                current.trend.forEach { bar ->
                    Column(Modifier.padding(vertical = T.s2)) {
                        Row {
                            LtrText(bar.week, TypeScale.caption, Ink.secondary, Modifier.weight(1f))
                            Text(bar.line, color = Ink.primary, style = TypeScale.caption)
                        }
                        Spacer(Modifier.height(T.s1))
                        Bar(bar.fraction)
                    }
                }
            }
            // The versions section, including its title, is skipped entirely when the summary
            // lists no versions.
            if (current.versions.isNotEmpty()) {
                Spacer(Modifier.height(T.s5))
                OpsTitle(strings.get(K.strVersions))
                NCard {
                    current.versions.forEach { bar ->
                        Row(
                            Modifier.fillMaxWidth()
                                .heightIn(min = T.tapMin)
                                .clickable { storeReviewsDrillVersion(reviews, bar, filterState) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each row shows version, store and line; tapping it assigns the
                            // filter storeReviewsDrillVersion builds.
                            LtrText(bar.version, TypeScale.label, Ink.primary)
                            Spacer(Modifier.width(T.s3))
                            Text(bar.store, Modifier.weight(1f), color = Ink.secondary, style = TypeScale.caption)
                            Text(bar.line, color = Ink.primary, style = TypeScale.caption)
                        }
                    }
                }
            }
            // The same noFilter check as the zero-count branch decides this, so prompts appear
            // only in unfiltered views; onPrompt receives the Boolean that Prompts reports.
            if (reviews.noFilter(filter)) {
                Spacer(Modifier.height(T.s5))
                Prompts(reviews, strings, current, promptBusy) { onPrompt(it) }
            }
        }
    }
}

/*
 * Helpers for a manager screen of store reviews. Filter taps read the current ReviewFilter from
 * one shared MutableState, ask StoreReviews for the next value and pass both to change. The
 * composables draw version and language pills from a ReviewSummary and one status block per
 * StoreStatus. Reload and sync helpers start their work on a caller-supplied CoroutineScope and
 * return at once, while syncingPlatform, the syncing flag and cardCount carry progress between the
 * UI and that work.
 */
/**
 * The next filter is derived from filter.value as it is at call time, so StoreReviews decides how
 * the chosen platform combines with the other fields already set.
 */
private fun selectPlatform(reviews: StoreReviews, filter: MutableState<ReviewFilter>, platform: String) {
    change(filter, reviews.withPlatform(filter.value, platform))
}

private fun toggleStar(reviews: StoreReviews, star: Int, filter: MutableState<ReviewFilter>) {
    change(filter, reviews.toggleStar(filter.value, star))
}

@Composable
private fun FlowRowScope.VersionPills(
    summary: ReviewSummary,
    reviews: StoreReviews,
    filter: MutableState<ReviewFilter>,
) {
    // A pill counts as selected only when filter.value.version equals that choice. Tapping any
    // pill, selected or not, goes through toggleVersion with the filter current at the moment of
    // the tap.
    for (version in summary.versionChoices) {
        Pill(
            version,
            filter.value.version == version,
            true,
            onClick = { change(filter, reviews.toggleVersion(filter.value, version)) },
        )
    }
}

@Composable
private fun FlowRowScope.LanguagePills(
    summary: ReviewSummary,
    reviews: StoreReviews,
    filter: MutableState<ReviewFilter>,
) {
    // Works like VersionPills but compares and toggles the language field.
    for (language in summary.languageChoices) {
        Pill(
            language,
            filter.value.language == language,
            true,
            onClick = { change(filter, reviews.toggleLanguage(filter.value, language)) },
        )
    }
}

private fun clearPeriod(reviews: StoreReviews, filter: MutableState<ReviewFilter>) {
    change(filter, reviews.clearPeriod(filter.value))
}

@Composable
private fun ColumnScope.StoreStatusRows(
    statuses: List<StoreStatus>,
    scope: CoroutineScope,
    reviews: StoreReviews,
    toaster: Toaster,
    strings: Strings,
    syncingPlatform: MutableState<String?>,
    cardCount: MutableIntState,
) {
    // Each status gives a header row with the name taking the spare width, then its lines, then an
    // optional retry button.
    for (status in statuses) {
        Column(modifier = Modifier.padding(vertical = T.s2)) {
            Row {
                Text(status.name, modifier = Modifier.weight(1f), color = Ink.primary, style = TypeScale.label)
                // shown while this platform, or every platform at once, is being synced
                if (syncingPlatform.value == "all" || syncingPlatform.value == status.platform) {
                    Text(strings.get(K.strSyncing), color = Ink.secondary, style = TypeScale.caption)
                }
            }
            for (line in status.lines) {
                // A bad line is drawn in Ink.bad and semibold. The continue skips the plain
                // caption below, so each line is drawn exactly once.
                if (line.bad) {
                    Text(
                        line.text,
                        color = Ink.bad,
                        style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
                    )
                    continue
                }
                Text(line.text, color = Ink.secondary, style = TypeScale.caption)
            }
            // Retry is disabled while syncingPlatform holds any value. For example, if it is
            // "all", every row shows the syncing label and no retry can start a second sync.
            if (status.retry) {
                TextButton(
                    onClick = {
                        val platform = status.platform
                        sync(scope, syncingPlatform, reviews, toaster, cardCount, platform)
                    },
                    enabled = syncingPlatform.value == null,
                ) {
                    Text(strings.get(K.retry), style = TypeScale.label)
                }
            }
        }
    }
}

private fun summaryMode(reviews: StoreReviews, filter: MutableState<ReviewFilter>) {
    change(filter, reviews.summaryMode(filter.value))
}

private fun refreshReviews(
    scope: CoroutineScope,
    strings: Strings,
    reviews: StoreReviews,
    cardCount: MutableIntState,
    selected: MutableState<*>,
    reply: MutableState<*>,
    platform: MutableState<*>,
    syncing: MutableState<*>,
    detail: MutableState<*>,
) {
    scope.launch {
        // reloadPage runs inside the launched coroutine, so this function returns before the
        // reload finishes.
        reloadPage(strings, reviews, cardCount, selected, reply, platform, syncing, detail)
    }
}

private fun openCard(card: ReviewCard, selected: MutableState<ReviewCard?>) {
    // Only replaces the selected card; nothing else on the page changes here.
    selected.value = card
}

private fun reloadReviews(
    scope: CoroutineScope,
    strings: Strings,
    reviews: StoreReviews,
    cardCount: MutableIntState,
    selected: MutableState<*>,
    reply: MutableState<*>,
    platform: MutableState<*>,
    syncing: MutableState<*>,
    detail: MutableState<*>,
) {
    scope.launch {
        // Same steps as refreshReviews: reloadPage is launched on scope and this call returns at
        // once.
        reloadPage(strings, reviews, cardCount, selected, reply, platform, syncing, detail)
    }
}

private fun syncReviews(
    scope: CoroutineScope,
    syncing: MutableState<Boolean>,
    reviews: StoreReviews,
    toaster: Toaster,
    cardCount: MutableIntState,
    server: Boolean,
) {
    // The flag is set before launching, so it is already true when this function returns, however
    // soon the coroutine is dispatched.
    syncing.value = true
    scope.launch {
        runSync(reviews, server, toaster, syncing, cardCount)
    }
}

private fun drillInto(
    reviews: StoreReviews,
    summary: ReviewSummary,
    figure: ReviewFigure,
    filter: MutableState<ReviewFilter>,
) {
    // The drill target comes from the tapped figure, and the summary is passed along with the
    // current filter so StoreReviews can build the narrowed filter.
    change(filter, reviews.drill(filter.value, summary, figure.drill))
}

/*
 * Helpers for the admin store-reviews screen, driven by button taps. Drill helpers read the
 * current ReviewFilter from shared state, ask StoreReviews for a narrowed filter and write it
 * back. The prompts switch (storeReviewsRefresh) marks its card busy, then sets the prompts in a
 * coroutine. Prompts renders a titled card with a footer caption.
 */
private fun storeReviewsDrillStars(reviews: StoreReviews, bar: StarBar, state: MutableState<ReviewFilter>) {
    // The new filter is derived from the current one plus the bar's stars, so drills build on the
    // existing filter.
    changeStoreReviewsFilter(state, reviews.drillStars(storeReviewsFilter(state), bar.stars))
}

private fun storeReviewsDrillVersion(reviews: StoreReviews, bar: VersionBar, state: MutableState<ReviewFilter>) {
    // Same pattern, but the whole VersionBar goes to drillVersion.
    changeStoreReviewsFilter(state, reviews.drillVersion(storeReviewsFilter(state), bar))
}

private fun storeReviewsRefresh(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    reviews: StoreReviews,
    toaster: Toaster,
    revision: MutableIntState,
    enabled: Boolean,
) {
    // The flag is set before launching, so busy shows at once rather than when the coroutine
    // starts.
    setStoreReviewsFlag(state, true)
    scope.launch {
        storeReviewsSetPrompts(reviews, enabled, toaster, state, revision)
    }
}

@Composable
private fun Prompts(
    reviews: StoreReviews,
    strings: Strings,
    summary: ReviewSummary,
    busy: Boolean,
    set: (Boolean) -> Unit,
) {
    val prompts: PromptsView = summary.prompts
    OpsTitle(strings[K.strPromptsTitle])
    NCard {
        // The card's own scope is passed as this, along with busy and the set callback.
        promptsCardContent(strings, prompts, set, busy, this)
    }
    var str = strings[K.strPromptsFooter]
    var modifier = Modifier.padding(horizontal = T.s2, vertical = T.s1)
    var caption = TypeScale.caption
    Text(
        text = str,
        style = caption,
        color = Ink.quiet,
        modifier = modifier,
    )
}

/*
 * Renders one review card's content into the caller's column. A header row holds the star display
 * and the date. Below it come the optional reviewer, title and body, then the meta line, then any
 * existing reply in a tinted panel. The card ends with either a reply button or a stars-only note.
 */
@Composable
internal fun ColumnScope.ReviewCardContent(card: ReviewCard, onClick: () -> Unit, strings: Strings) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Stars(card.rating, card.stars)
        Spacer(Modifier.width(T.S3))
        // The weight-1 box takes the row's remaining width, so the date sits flush at the end edge
        // whatever the star width is.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) { LtrText(card.date, TypeScale.caption, Ink.secondary) }
    }
    // Each optional field adds its spacer only when the field is non-null, so missing fields leave
    // no stray gaps.
    card.reviewer?.let { Spacer(Modifier.height(T.S2)); Text(it, style = TypeScale.label, color = Ink.primary) }
    card.title?.let { Spacer(Modifier.height(T.S2)); Text(it, style = TypeScale.body.copy(fontWeight = FontWeight.SemiBold), color = Ink.primary) }
    card.body?.let { Spacer(Modifier.height(T.S1)); Text(it, style = TypeScale.body, color = Ink.primary) }
    // An empty meta string skips both the spacer and the caption.
    if (card.meta.isNotEmpty()) {
        Spacer(Modifier.height(T.S3)); Text(card.meta, style = TypeScale.caption, color = Ink.secondary)
    }
    card.reply?.let {
        Spacer(Modifier.height(T.S3))
        // The clip comes before the background so that the fill follows the rounded corners.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(T.RSm)).background(MaterialTheme.colorScheme.surfaceVariant).padding(T.S4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(strings.get(K.strYourReply), style = TypeScale.eyebrow, color = Ink.quiet)
            Spacer(Modifier.height(T.S1))
            Text(it, style = TypeScale.body, color = Ink.primary)
            // The pending note appears only inside the reply panel, so a pending flag with no
            // reply text shows nothing.
            if (card.pending) { Spacer(Modifier.height(T.S2)); Text(strings.get(K.strReplyPending), style = TypeScale.caption, color = Ink.secondary) }
        }
    }
    // Exactly one branch always renders: the button, which calls onClick, when replies are
    // allowed, and the stars-only caption otherwise.
    if (card.canReply) TextButton(onClick) { Text(card.replyLabel, style = TypeScale.label) }
    else { Spacer(Modifier.height(T.S2)); Text(strings.get(K.strStarsOnly), style = TypeScale.caption, color = Ink.secondary) }
}

/*
 * Provides building blocks for admin screens: a labelled dropdown that shows option labels but
 * reports picks by key, and a helper that turns an AdminNode's type into a short subtitle line.
 */
// Picker dropdown: a tonal button that shows the current choice and opens a menu of options.
@Composable
private fun Picker(label: String, value: String, options: List<Pair<String, String>>, enabled: Boolean = true, onPick: (String) -> Unit) {
    // Menu visibility lives only in this composable and survives recomposition; the button sets it
    // true, while dismissing or picking sets it false.
    var open by remember { mutableStateOf(false) }
    Column {
        Text(label, style = TypeScale.eyebrow, color = Ink.quiet)
        Box {
            TonalButton(onClick = { open = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
                // Shows the label paired with the matching key, falling back to the raw value when
                // no option matches, e.g. value "x" with no ("x", …) pair displays "x".
                Text(options.firstOrNull { it.first == value }?.second ?: value, style = TypeScale.label, modifier = Modifier.weight(1f))
                Icon(NIcons.chevronDown, contentDescription = null, modifier = Modifier.size(18.dp))
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Each item closes the menu first, then passes the key, not the label, to onPick.
                options.forEach { (key, optionLabel) ->
                    DropdownMenuItem(text = { Text(optionLabel, style = TypeScale.body) }, onClick = { open = false; onPick(key) })
                }
            }
        }
    }
}

/**
 * A null headName is dropped, so 3 members and no head gives "3 members"; unknown types read
 * "Configuration".
 */
private fun nodeSubtitle(n: AdminNode): String = when (n.nodeType) {
    "department" -> listOfNotNull(n.headName, "${n.memberCount} member${if (n.memberCount == 1) "" else "s"}").joinToString(" · ")
    "holding" -> "Parent group"
    "unit" -> "Care unit"
    "shift" -> "Shift definition"
    "role" -> "Role draft"
    "permission" -> "Permission exception"
    else -> "Configuration"
}

/*
 * Renders a bottom sheet for answering one store review: it shows the review, lets the user pick a
 * template and edit a reply, asks for a suggested rewrite, and offers a send button. All sheet
 * state lives in remembered values keyed on the card id, so opening another card starts from a
 * clean form. StoreReviews supplies the language lists, the length rules, the header and quote
 * text and the suggestion call. Changing the template language re-applies the chosen template's
 * text, and accepting a suggestion overwrites the draft.
 */
@Composable
fun ReplySheet(
    card: ReviewCard?,
    reviews: StoreReviews,
    strings: Strings,
    templates: List<ReplyTemplate>,
    onSend: (cardId: String, language: String, reply: String) -> Unit,
    /** When set, shown in place of the public note, and sending stays disabled. */
    revision: String?,
    onDismiss: () -> Unit,
) {

    // Every remembered value is keyed on card?.id and is reset whenever that id changes, including
    // to or from null. The templateLanguages list must not be empty, because first() throws on an
    // empty list.
    var templateLanguage by remember(card?.id) { mutableStateOf(reviews.templateLanguages.first().first) }
    var templateId by remember(card?.id) { mutableStateOf<String?>(null) }
    val replyTextState = remember(card?.id) { mutableStateOf("") }
    var replyText by replyTextState
    var sending by remember(card?.id) { mutableStateOf(false) }
    // The reply language starts on auto for each card, so template-language changes never move
    // it.
    val replyLanguageState = remember(card?.id) { mutableStateOf("auto") }
    var replyLanguage by replyLanguageState
    val aiPendingState = remember(card?.id) { mutableStateOf(false) }
    var aiPending by aiPendingState
    val suggestionState = remember(card?.id) { mutableStateOf<Suggestion?>(null) }
    var suggestion by suggestionState
    var sendRequested by remember(card?.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToaster.current

    // The remember calls sit above this return, so they always run in the same order; with no
    // card, nothing is drawn, not even the sheet.
    if (card == null) return

    // The template picker lists the passed-in templates, while the language picker's re-apply
    // looks ids up in reviews.templates(lang).
    val byLang = templates

    NSheet(onDismiss) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.s5)
                .padding(bottom = T.s6)
                .imePadding()
        ) {
            Text(card.replyLabel, color = Ink.primary, style = TypeScale.heading)
            Spacer(Modifier.height(T.s1))
            Text(reviews.header(card), color = Ink.secondary, style = TypeScale.caption)
            Spacer(Modifier.height(T.s4))
            Stars(card.rating, card.stars)
            // The quoted review appears only when it has text, and it is capped at six lines.
            reviews.quoted(card).takeIf { it.isNotEmpty() }?.let {
                Spacer(Modifier.height(T.s2))
                Text(it, color = Ink.primary, style = TypeScale.body, maxLines = 6)
            }

            Spacer(Modifier.height(T.s5))
            // If the chosen template id has no entry in the new language, replyText is left as it
            // was.
            Picker(
                strings.get(K.strTemplateLanguage),
                value = templateLanguage,
                options = reviews.templateLanguages,
            ) { lang ->
                templateLanguage = lang
                // Re-apply the chosen template in the newly picked language.
                templateId?.let { id ->
                    reviews.templates(lang).firstOrNull { it.id == id }?.let { replyText = it.text }
                }
            }
            Spacer(Modifier.height(T.s2))
            // The leading placeholder entry shares its key with templateId.orEmpty(), so it stays
            // selected until a template is chosen.
            Picker(
                strings.get(K.strTemplates),
                value = templateId.orEmpty(),
                options = listOf("" to strings.get(K.strTemplatePick)) + byLang.map { it.id to it.title },
            ) { id ->
                byLang.firstOrNull { it.id == id }?.let { t ->
                    templateId = id
                    // Choosing a template replaces any draft. It also stores the id so a later
                    // language change can swap in that template's translation.
                    replyText = t.text
                }
            }

            Spacer(Modifier.height(T.s4))
            OutlinedTextField(
                value = replyText,
                onValueChange = { replyText = it },
                enabled = !sending,
                label = { Text(strings.get(K.strYourReply)) },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 8,
                minLines = 4,
            )
            Spacer(Modifier.height(T.s2))

            // over turns both the note and the counter to the bad colour once reviews.tooLong
            // reports the draft exceeds card.limit.
            val over = reviews.tooLong(replyText, card.limit)

            Row(Modifier, Arrangement.Start, Alignment.Top) {
                // A non-null revision replaces the public note in this slot.
                Text(
                    revision ?: reviews.publicNote,
                    color = if (over) Ink.bad else Ink.quiet,
                    style = TypeScale.caption,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(T.s3))
                LtrText(
                    reviews.counter(replyText, card.limit),
                    style = TypeScale.caption,
                    color = if (over) Ink.bad else Ink.quiet,
                )
            }

            Spacer(Modifier.height(T.s4))
            // The reply language is picked on its own and is what the improve call receives, not
            // the template language.
            Picker(
                strings.get(K.strReplyLanguage),
                value = replyLanguage,
                options = reviews.replyLanguages,
            ) { lang ->
                replyLanguage = lang
            }
            Spacer(Modifier.height(T.s1))
            Text(strings.get(K.strReplyLanguageHint), color = Ink.quiet, style = TypeScale.caption)

            Spacer(Modifier.height(T.s3))
            // noDraft is true when reviews.used counts nothing in the draft. It disables the
            // improve button and swaps its hint.
            val noDraft = reviews.used(replyText) == 0
            TonalButton(
                onClick = { aiPending = true; scope.launch {
                    // A new result replaces any earlier suggestion rather than stacking; a failure
                    // is toasted in words, and the button is enabled again either way.
                    submitSuggestion(reviews, card, toaster, replyTextState, replyLanguageState, aiPendingState, suggestionState)
                } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending && !aiPending && !noDraft,
            ) { Text(strings.get(K.strAiImprove)) }
            Spacer(Modifier.height(T.s1))
            Text(
                strings.get(if (noDraft) K.strAiNeedDraft else K.strAiHint),
                color = Ink.quiet, style = TypeScale.caption,
            )

            suggestion?.let { a ->
                Spacer(Modifier.height(T.s3))
                NCard {
                    Text(strings.get(K.strAiSuggestion), color = Ink.quiet, style = TypeScale.eyebrow)
                    Spacer(Modifier.height(T.s1))
                    Text(a.text, color = Ink.primary, style = TypeScale.body)
                    // The gloss block appears only when the suggestion carries one.
                    a.gloss?.let {
                        Spacer(Modifier.height(T.s3))
                        Text(strings.get(K.strAiMeaning), color = Ink.quiet, style = TypeScale.eyebrow)
                        Spacer(Modifier.height(T.s1))
                        Text(it, color = Ink.secondary, style = TypeScale.body)
                    }
                    Spacer(Modifier.height(T.s3))
                    // Accepting a suggestion overwrites the draft, confirms with a toast and
                    // clears suggestion, which removes this card.
                    TonalButton({
                        replyText = a.text
                        toaster.show(strings.get(K.strImproveUsed))
                        suggestion = null
                    }) { Text(strings.get(K.strAiUse), style = TypeScale.label) }
                }
            }

            Spacer(Modifier.height(T.s5))
            // The button is enabled only while revision is null.
            PrimaryButton(strings.get(K.strSend), sending, onClick = { sendRequested = true }, enabled = revision == null)
        }
    }
    // Sending asks first, naming the review's store; confirming hands the draft to onSend.
    if (sendRequested) {
        ConfirmDialog(
            title = reviews.confirmTitle(card),
            body = strings.get(K.strConfirmBody),
            confirmLabel = strings.get(K.strSend),
            cancelLabel = strings.get(K.cancel),
            destructive = false,
            onConfirm = {
                sendRequested = false
                onSend(card.id, replyLanguage, replyText)
            },
            onDismiss = { sendRequested = false },
        )
    }
}

/*
 * Shows pilot statistics for a date filter, reloading them whenever the filter changes or a reload
 * counter is bumped. The screen holds all its state as remembered holders and passes the holders
 * themselves, not their values, to the tab, action row and picker helpers so those can read and
 * write the same state. A launched effect performs the load and records data, failure and the
 * loading flag. The date range picker and the metric sheet are overlays driven by those shared
 * holders.
 */
@Composable
fun PilotStatsScreen(stats: PilotStats, strings: Strings, back: () -> Unit) {
    // The first filter comes from stats.start(); later changes come from the helpers holding
    // filterState.
    val filterState = remember { mutableStateOf(stats.start()) }
    val filter by filterState
    val dataState = remember { mutableStateOf<PilotView?>(null) }
    var data by dataState
    val failState = remember { mutableStateOf<Throwable?>(null) }
    var fail by failState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // Bumping this counter restarts the load effect even when the filter is unchanged.
    val tickState = remember { mutableIntStateOf(0) }
    val tick by tickState
    val showDatePickerState = remember { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    val tabWidth = remember { mutableStateOf(false) }
    val refreshTick = remember { mutableStateOf(false) }
    val metricState = remember { mutableStateOf<PilotMetric?>(null) }
    var metric by metricState
    val exporting = remember { mutableStateOf(false) }
    val exportTick = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    val context = LocalContext.current
    // Reloads whenever the filter changes or the counter is bumped.
    LaunchedEffect(filter, tick) {
        if (!stats.ready(filter)) return@LaunchedEffect
        // The loading flag is raised only when there is no data yet, so a reload keeps the earlier
        // data on screen.
        if (data == null) loading = true
        try {
            data = stats.load(filter)
            fail = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A failed load keeps the previous data and only records the error.
            fail = e
        }
        loading = false
    }
    TabPage(
        title = strings[K.pilotTitle],
        onBack = back,
        s = strings,
        actions = { pilotStatsRow(refreshTick, dataState, tabWidth, strings, this) },
    ) { page, select ->
        pilotStatsTab(strings, stats, exportTick, tickState, filterState, showDatePickerState, dataState, failState,
            loadingState, exporting, metricState, refreshTick, scope, context, toaster, tabWidth, this, page, select)
    }
    if (showDatePicker) {
        // Day numbers become UTC epoch milliseconds for the picker; epoch day 2 gives 172,800,000.
        // An unparsable day yields null, so that end starts unselected.
        val initial = Format.parseDay(filter.from)?.toEpochDays()?.let { it * 86_400_000L }
        val initialEnd = Format.parseDay(filter.to)?.toEpochDays()?.let { it * 86_400_000L }
        val picker = rememberDateRangePickerState(initialSelectedStartDateMillis = initial, initialSelectedEndDateMillis = initialEnd)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = { confirmDateRangeButton(picker, stats, showDatePickerState, filterState, dataState, strings) },
            dismissButton = { cancelDateRangeButton(showDatePickerState, strings) },
        ) { pilotStatsPickerFooter(picker, this) }
    }
    // The sheet is shown while a metric is set, and dismissing it clears the metric.
    metric?.let { MetricSheet(it, strings) { metric = null } }
}

/** The bar's action: loads the figures again. */
@Composable
private fun pilotStatsRow(
    refreshTick: MutableState<Boolean>,
    dataState: MutableState<PilotView?>,
    tabWidth: MutableState<Boolean>,
    strings: Strings,
    row: RowScope,
) {
    BarIcon(NIcons.Refresh, strings[K.retry], enabled = !refreshTick.value) { refreshTick.value = true }
}

/**
 * The pilot statistics body: the period presets (a custom range opens the date dialog), the
 * hospital and ward pickers, then the figures: the baseline card (its sheet saves and clears
 * the baseline entries), one card per metric in each section (a tap opens its detail), and the
 * CSV and PDF exports. A refused period shows why; a failed load offers a retry.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun pilotStatsTab(
    strings: Strings,
    stats: PilotStats,
    exportTick: MutableIntState,
    tickState: MutableIntState,
    filterState: MutableState<PilotFilter>,
    showDatePickerState: MutableState<Boolean>,
    dataState: MutableState<PilotView?>,
    failState: MutableState<Throwable?>,
    loadingState: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    metricState: MutableState<PilotMetric?>,
    refreshTick: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    toaster: Toaster,
    tabWidth: MutableState<Boolean>,
    column: ColumnScope,
    page: Int,
    select: () -> Unit,
) = with(column) {
    // A pull on the page and the bar's action both load again.
    LaunchedEffect(page) { if (page > 0) tickState.intValue += 1 }
    LaunchedEffect(refreshTick.value) {
        if (refreshTick.value) {
            tickState.intValue += 1
            refreshTick.value = false
        }
    }
    val editing = remember { mutableStateOf(false) }
    val filter = filterState.value
    val scopes = (rememberLoad(strings, tickState.intValue) { stats.scopes() } as? Load.Ready)?.value.orEmpty()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
        for ((preset, label) in stats.presets) {
            Pill(label, filter.preset == preset) { onPresetSelected(preset, stats, showDatePickerState, filterState, dataState) }
        }
    }
    stats.rangeLine(filter)?.let { line ->
        TextButton(onClick = { setDatePickerVisible(showDatePickerState, value = true) }) {
            LtrText(line, TypeScale.label, Ink.accent)
        }
    }
    if (scopes.isNotEmpty()) {
        Spacer(Modifier.height(T.s3))
        Picker(
            strings[K.pilotHospital],
            filter.hospital,
            listOf("" to strings[K.pilotAllHospitals]) + scopes.map { it.id to it.name },
        ) { onHospitalSelected(stats, filterState, dataState, it) }
        Spacer(Modifier.height(T.s3))
        val wards = scopes.firstOrNull { it.id == filter.hospital }?.wards.orEmpty()
        Picker(
            strings[K.pilotWard],
            filter.ward,
            listOf("" to strings[K.pilotAllWards]) + wards.map { it.id to it.name },
            enabled = filter.hospital.isNotEmpty(),
        ) { onWardSelected(stats, filterState, dataState, it) }
    }
    Spacer(Modifier.height(T.s5))
    val view = dataState.value
    val fail = failState.value
    when {
        !stats.ready(filter) -> Unit
        loadingState.value && view == null -> LoadingSkeleton(4, 96)
        // A refused period says why; any other failure with nothing shown offers a retry.
        fail != null && view == null -> stats.refusal(fail)?.let { EmptyState(strings[K.pilotTitle], it, icon = NIcons.warn) }
            ?: Failed(Load.Failed(stats.failure(fail), fail is Failure.Forbidden), strings) { tickState.intValue += 1 }
        view != null -> {
            // A later load that failed leaves the figures shown, with its reason above them.
            fail?.let { Text(stats.refusal(it) ?: stats.failure(it), color = Ink.bad, style = TypeScale.caption) }
            view.range?.let { LtrText(it, TypeScale.label, Ink.secondary) }
            Spacer(Modifier.height(T.s4))
            NCard { baselineCard(strings, view, editing) }
            if (editing.value) {
                BaselineSheet(stats, strings, view, { setBaselineEditing(editing, value = false) }) { tickState.intValue += 1 }
            }
            for (section in view.sections) {
                Spacer(Modifier.height(T.s5))
                OpsTitle(section.title)
                for (metric in section.metrics) {
                    Box(Modifier.padding(bottom = T.s3)) {
                        MetricCard(metric, strings) { onMetricSelected(metricState, metric) }
                    }
                }
            }
            Spacer(Modifier.height(T.s4))
            OpsTitle(strings[K.pilotExport])
            Row(horizontalArrangement = Arrangement.spacedBy(T.s3)) {
                for ((kind, label) in listOf("csv" to K.pilotExportCsv, "pdf" to K.pilotExportPdf)) {
                    TonalButton(
                        onClick = {
                            exporting.value = true
                            exportTick.intValue += 1
                            scope.launch { exportPilotStats(kind, context, stats, view, strings, scopes, toaster, filterState, exporting) }
                        },
                        enabled = !exporting.value,
                    ) { Text(strings[label], style = TypeScale.label) }
                }
            }
        }
        else -> Unit
    }
    Spacer(Modifier.height(T.s4))
    Text(strings[K.pilotPrivacyNote], color = Ink.quiet, style = TypeScale.caption)
}

/** The date dialog's body: the range picker. */
@Composable
private fun pilotStatsPickerFooter(picker: DateRangePickerState, column: ColumnScope) = with(column) {
    DateRangePicker(state = picker, modifier = Modifier.weight(1f))
}

/*
 * These handlers turn the manager's choices of preset, hospital, ward, date range and metric into
 * a new pilot filter or metric. Each filter handler reads the current filter from the shared
 * state, asks PilotStats to derive a changed copy, and hands it to applyFilter together with the
 * view state. The composables draw the baseline card and the confirm and cancel buttons of the
 * date-range dialog. Choosing the "custom" preset opens that dialog, and either button closes it.
 * Saving a baseline hides the editor, marks saving and runs the save in a coroutine.
 */
// Handlers and the baseline, date-range and cancel pieces of the pilot statistics screen.
// Members declared elsewhere in this file that these use:
//   internal fun pilotFilter(filterState: MutableState<PilotFilter>): PilotFilter
//   private fun pilotView(viewState: MutableState<PilotView?>): PilotView?
//   private fun setDatePickerVisible(visible: MutableState<Boolean>, value: Boolean)
//   internal fun setSaving(saving: MutableState<Boolean>, value: Boolean)
//   private fun setEditorVisible(visible: MutableState<Boolean>, value: Boolean)
//   private fun setBaselineEditing(editing: MutableState<Boolean>, value: Boolean)
//   private fun applyFilter(viewState: MutableState<PilotView?>, filterState: MutableState<PilotFilter>, filter: PilotFilter)
//   private fun selectMetric(metricState: MutableState<PilotMetric?>, metric: PilotMetric)
//   private fun saveBaselineBlock(...): suspend CoroutineScope.() -> Unit

internal fun pilotFilter(filterState: MutableState<PilotFilter>): PilotFilter = filterState.value

private fun pilotView(viewState: MutableState<PilotView?>): PilotView? = viewState.value

private fun setDatePickerVisible(visible: MutableState<Boolean>, value: Boolean) {
    visible.value = value
}

internal fun setSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun setEditorVisible(visible: MutableState<Boolean>, value: Boolean) {
    visible.value = value
}

private fun setBaselineEditing(editing: MutableState<Boolean>, value: Boolean) {
    editing.value = value
}

/** Stores the new filter and drops the shown view, so the next load's figures or failure stand alone. */
private fun applyFilter(viewState: MutableState<PilotView?>, filterState: MutableState<PilotFilter>, filter: PilotFilter) {
    filterState.value = filter
    viewState.value = null
}

private fun selectMetric(metricState: MutableState<PilotMetric?>, metric: PilotMetric) {
    metricState.value = metric
}

/**
 * Saves the shown view's baseline again as it stands, entry by entry, for the view's hospital;
 * the first refusal is shown, else the saved note, and saving clears at the end.
 */
private fun saveBaselineBlock(
    preset: String,
    context: Context,
    stats: PilotStats,
    view: PilotView,
    strings: Strings,
    hospitals: List<*>,
    toaster: Toaster,
    resultState: MutableState<*>,
    saving: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val hospital = view.hospitalId
    val answers = if (hospital == null) emptyList() else view.entries.filter { it.has }.map { e ->
        stats.saveBaseline(hospital, e, e.number, e.day, e.note)
    }
    (answers.firstOrNull { !it.ok }?.refusal ?: answers.firstOrNull()?.toast)?.let(toaster::show)
    setSaving(saving, value = false)
}

private fun onPresetSelected(preset: String, stats: PilotStats, datePickerVisible: MutableState<Boolean>, filterState: MutableState<PilotFilter>, viewState: MutableState<PilotView?>) {
    // Only "custom" opens the date picker and leaves the filter as it is, because its range comes
    // later from onDateRangeConfirmed. Every other preset is applied at once.
    if (preset == "custom") {
        setDatePickerVisible(datePickerVisible, value = true)
    } else {
        // The preset is applied on top of the current filter, so hospital and ward choices made
        // earlier are passed to withPreset rather than dropped.
        applyFilter(viewState, filterState, filter = stats.withPreset(pilotFilter(filterState),preset,))
    }
}

/**
 * Like the ward handler, this builds on the current filter and stores the result with applyFilter,
 * so the view and filter states change together.
 */
private fun onHospitalSelected(stats: PilotStats, filterState: MutableState<PilotFilter>, viewState: MutableState<PilotView?>, hospital: String) {
    applyFilter(viewState,filterState,filter = stats.withHospital(pilotFilter(filterState), hospital),)
}

private fun onWardSelected(stats: PilotStats, filterState: MutableState<PilotFilter>, viewState: MutableState<PilotView?>, ward: String) {
    applyFilter(viewState,filterState,filter = stats.withWard(pilotFilter(filterState), ward),)
}

@Composable
private fun ColumnScope.baselineCard(strings: Strings, view: PilotView, baselineEditing: MutableState<Boolean>) {
    Text(text = strings.get(K.pilotBaselineTitle), style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold), color = Ink.primary)
    // Editing needs a hospital, so the button is disabled while view.hospitalId is null.
    TextButton(onClick = { setBaselineEditing(baselineEditing, value = true) }, enabled = view.hospitalId != null) {
        Icon(NIcons.edit, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(T.S2))
        Text(strings.get(K.pilotBaselineEdit), style = TypeScale.label)
    }
    // This caption appears under exactly the condition that disables the edit button above, which
    // tells the user why it is disabled.
    if (view.hospitalId == null) {
        Text(text = strings.get(K.pilotBaselineChooseHospital), style = TypeScale.caption, color = Ink.secondary)
    }
    // When view.baseline is empty, only the title, button and optional hint are drawn.
    for (line in view.baseline) {
        Column(modifier = Modifier.padding(top = T.S3), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = line.label, style = TypeScale.label, color = Ink.primary)
            Spacer(Modifier.height(T.S1))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.S3), verticalArrangement = Arrangement.spacedBy(T.S1)) {
                Text(text = line.before, style = TypeScale.caption, color = Ink.secondary)
                Text(text = line.now, style = TypeScale.caption, color = Ink.secondary)
                // Copying change into a local lets the null check smart-cast it before it is
                // passed to StatusChip. A line without a change shows only its before and now
                // values.
                val change = line.change
                if (change != null) StatusChip(change)
            }
        }
    }
}

private fun onMetricSelected(metricState: MutableState<PilotMetric?>, metric: PilotMetric) {
    selectMetric(metricState, metric)
}

/**
 * Hides the editor first, then snapshots the current view. The save runs in scope, not on the
 * click.
 */
private fun onSaveBaseline(scope: CoroutineScope, editorVisible: MutableState<Boolean>, viewState: MutableState<PilotView?>, saving: MutableState<Boolean>, preset: String, context: Context, stats: PilotStats, strings: Strings, hospitals: List<*>, toaster: Toaster, resultState: MutableState<*>) {
    setEditorVisible(editorVisible, value = false)
    // With no current view the editor stays closed, saving is never set and nothing is launched.
    val view = pilotView(viewState) ?: return
    // Saving is set before the launch, so the saving state is already true when the coroutine
    // starts. The saving holder is also passed into the block.
    setSaving(saving, value = true)
    scope.launch(block = saveBaselineBlock(preset, context, stats, view, strings, hospitals, toaster, resultState, saving))
}

@Composable
internal fun confirmDateRangeButton(pickerState: DateRangePickerState, stats: PilotStats, datePickerVisible: MutableState<Boolean>, filterState: MutableState<PilotFilter>, viewState: MutableState<PilotView?>, strings: Strings) {
    // The button stays disabled until an end date is picked, so a range that is only half chosen
    // cannot be confirmed.
    TextButton(onClick = { onDateRangeConfirmed(pickerState, stats, datePickerVisible, filterState, viewState) }, enabled = pickerState.selectedEndDateMillis != null) {
        Text(strings.get(K.pilotPickDates), style = TypeScale.label)
    }
}

/**
 * Reads both picker bounds, closes the picker, and then applies the range only if both bounds are
 * set.
 */
private fun onDateRangeConfirmed(pickerState: DateRangePickerState, stats: PilotStats, datePickerVisible: MutableState<Boolean>, filterState: MutableState<PilotFilter>, viewState: MutableState<PilotView?>) {
    val startMillis = pickerState.selectedStartDateMillis
    val endMillis = pickerState.selectedEndDateMillis
    // The picker closes even if a bound is missing. In that case the filter is left unchanged.
    setDatePickerVisible(datePickerVisible, value = false)
    if (startMillis != null && endMillis != null) {
        // Whole days are taken by integer division of UTC epoch milliseconds by 86_400_000, so
        // 90_000_000 gives epoch day 1. LocalDate.toString then yields the ISO yyyy-MM-dd text
        // that withRange receives.
        applyFilter(viewState,filterState,filter = stats.withRange(pilotFilter(filterState),(LocalDate.fromEpochDays((startMillis / 86_400_000L).toInt())).toString(), (LocalDate.fromEpochDays((endMillis / 86_400_000L).toInt())).toString()),)
    }
}

@Composable
internal fun cancelDateRangeButton(datePickerVisible: MutableState<Boolean>, strings: Strings) {
    TextButton(onClick = { setDatePickerVisible(datePickerVisible, value = false) }) {
        Text(strings.get(K.cancel), style = TypeScale.label)
    }
}

/*
 * Renders a single pilot metric as a card (its content is MetricCardContent below), handing the
 * optional click handler straight to the card.
 */
@Composable
private fun MetricCard(
    metric: PilotMetric,
    strings: Strings,
    onClick: (() -> Unit)?,
) {
    NCard(onClick = onClick) { MetricCardContent(metric, strings) }
}

/*
 * Renders the body of one pilot metric card inside a column. A header row shows the label next to
 * either a not-measurable chip, a left-to-right value or plain text, and optional captions follow
 * for the reason and the note. For measured metrics, a monthly bar chart comes next, plus a
 * footnote when any month is partial. All content comes from the PilotMetric passed in, and fixed
 * wording comes only from Strings lookups.
 */
@Composable
private fun ColumnScope.MetricCardContent(metric: PilotMetric, strings: Strings) {
    Row(verticalAlignment = Alignment.Top) {
        // The weight makes the label take all width the value does not need, so a long label wraps
        // instead of pushing the value off the row.
        Text(metric.label, color = Ink.primary, style = TypeScale.label, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(T.s3))
        // Reading the value into a local lets the null check below smart-cast it for the branches.
        val value = metric.value
        if (value == null) {
            // No value: say that this metric cannot be measured.
            StatusChip(strings.get(K.pilotNotMeasurable))
        } else if (metric.ltr) {
            // Numbers always read left-to-right, in either language.
            LtrText(value, TypeScale.heading, Ink.primary)
        } else {
            Text(value, color = Ink.primary, style = TypeScale.heading)
        }
    }

    // The reason caption appears only when why is non-null, after a small gap.
    metric.why?.let { why ->
        Spacer(Modifier.height(T.s1))
        Text(why, color = Ink.quiet, style = TypeScale.caption)
    }

    // The note caption likewise appears only when note is non-null.
    metric.note?.let { note ->
        Spacer(Modifier.height(T.s1))
        Text(note, color = Ink.quiet, style = TypeScale.caption)
    }

    // The chart is gated only by measured, separately from whether the headline value is null.
    if (metric.measured) {
        Spacer(Modifier.height(T.s3))

        // The trend as vertical bars, one column per month. Months
        // without a value stay visible as empty columns.
        Row(verticalAlignment = Alignment.Bottom) {
            // Each month column gets equal weight, so N months split the row width evenly, and
            // screen readers announce month.said for the whole column.
            metric.months.forEach { month ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = T.s1)
                        .semantics { contentDescription = month.said },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The figure above a bar shows only for left-to-right metrics that have a
                    // value that month.
                    if (metric.ltr && month.value != null) {
                        LtrText(month.value!!, TypeScale.caption, Ink.secondary)
                    }
                    Spacer(Modifier.height(T.s1))
                    // The fixed-height track, aligned to the bottom, gives every bar a common
                    // baseline and keeps empty months the same height.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(T.s8),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // The fraction sets the bar height within the track, so 0.25 fills a
                        // quarter of it. A null value or a zero fraction draws no bar, and partial
                        // months draw at half alpha.
                        if (month.value != null && month.fraction > 0f) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .fillMaxHeight(month.fraction)
                                    .clip(
                                        RoundedCornerShape(
                                            topStart = T.rule,
                                            topEnd = T.rule,
                                        )
                                    )
                                    .background(
                                        Ink.accent.copy(
                                            alpha = if (month.partial) 0.5f else 1f
                                        )
                                    ),
                            )
                        }
                    }
                    LtrText(month.month, TypeScale.caption, Ink.quiet)
                }
            }
        }

        // This footnote explains the half-transparent bars.
        if (metric.anyPartial) {
            Text(
                "* " + strings.get(K.pilotPartialMonth),
                color = Ink.quiet,
                style = TypeScale.caption,
            )
        }
    }
}

/*
 * Shows one pilot metric in a sheet whose closing is handled by the caller.
 */
// Detail sheet for a single pilot metric; the sheet body is built by the MetricSheet content below.
@Composable
private fun MetricSheet(metric: PilotMetric, strings: Strings, onDismiss: () -> Unit) {
    // onDismiss is passed through unchanged, and the lambda's own receiver is handed to
    // the MetricSheet content as this.
    NSheet(onDismiss) { MetricSheet(metric, strings) }
}

/*
 * Shows a full-height modal bottom sheet with a localized title and hint, then one baseline row
 * for each entry of the pilot view. It shows nothing when the view has no hospital id. Every row
 * gets the same stats, strings, hospital id and row-action callback.
 */
@Composable
private fun BaselineSheet(
   stats: PilotStats,
   strings: Strings,
   view: PilotView,
   onDismiss: () -> Unit,
   onRowAction: () -> Unit,
) {
   // Without a hospital there is nothing to show.
   val hospitalId = view.hospitalId ?: return
   // Setting skipPartiallyExpanded to true opens the sheet fully, without a half-height stop.
   NSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
      // The column scrolls so that long entry lists stay reachable, and imePadding keeps the
      // content clear of the on-screen keyboard.
      Column(
         Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6)
            .imePadding(),
      ) {
         Text(strings.get(K.pilotBaselineSheetTitle), color = Ink.primary, style = TypeScale.heading)
         Spacer(Modifier.height(T.S2))
         Text(
            strings.get(K.pilotBaselineHint),
            style = TypeScale.caption, color = Ink.secondary,
         )
         // Wrapping each row in key(entry.key) ties its composition state to its entry, so
         // reordering or removing entries does not move state to another row.
         view.entries.forEach { entry ->
            key(entry.key) {
               BaselineRow(stats, strings, hospitalId, entry, onRowAction)
            }
         } }
   } }

/*
 * Edits one pilot baseline entry for a hospital and saves or clears it through PilotStats. The
 * entry is either a number with a unit or a calendar day, plus a note of limited length. Local
 * Compose state is seeded from the entry. The run helper launches the save or clear on the
 * composition's coroutine scope and sets busy so every control is disabled while the call is in
 * flight. A null result marks success: it updates has and calls changed. Any other result is shown
 * inline and as a toast. The date dialog writes into the same day state that the button label and
 * save both read.
 */
/** The baseline note's length ceiling. */
private const val BASELINE_NOTE_LIMIT = 300

@Composable
private fun BaselineRow(
    stats: PilotStats,
    strings: Strings,
    hospital: String,
    entry: BaselineEntry,
    changed: () -> Unit,
) {
    // These states are remembered without a key, so they take the entry's values only on first
    // composition and keep the user's edits across recompositions.
    val number = remember { mutableStateOf(entry.number) }
    val note = remember { mutableStateOf(entry.note) }
    val day = remember { mutableStateOf(entry.day) }
    val has = remember { mutableStateOf(entry.has) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val showDatePicker = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toast = localToast.current

    // The clearing flag picks clearBaseline or saveBaseline. Either answers ok or the refusal to
    // show, and the error from any earlier attempt is cleared before the call starts.
    fun run(clearing: Boolean) {
        busy.value = true
        error.value = null
        scope.launch {
            try {
                val answer =
                    if (clearing) {
                        stats.clearBaseline(hospital, entry)
                    } else {
                        stats.saveBaseline(
                            hospital = hospital,
                            e = entry,
                            number = number.value,
                            day = day.value,
                            note = note.value,
                        )
                    }
                val problem = if (answer.ok) null else answer.refusal
                if (problem == null) {
                    // has records whether a stored baseline exists: true after a save, false after
                    // a clear. It decides whether the Clear button is shown.
                    has.value = !clearing
                    answer.toast?.let(toast::show)
                    changed()
                } else {
                    error.value = problem
                    toast.show(problem)
                }
            } finally {
                // Reset in finally so the controls enable again even when the call throws. The
                // exception itself still leaves the coroutine.
                busy.value = false
            }
        }
    }

    Column(
        modifier = Modifier.padding(top = T.s5),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = entry.label, color = Ink.primary, style = TypeScale.label)
        Spacer(Modifier.height(T.s2))
        // entry.date picks the editor. Date entries show a button that opens the picker; other
        // entries show a decimal text field with the entry's unit as a suffix. Save always passes
        // both number and day.
        if (entry.date) {
            TonalButton(
                onClick = { showDatePicker.value = true },
                enabled = !busy.value,
            ) {
                // parseDay can yield null, as the picker code below allows, and the label is
                // formatted from that result.
                LtrText(Format.date(Format.parseDay(day.value), strings), TypeScale.label, Ink.primary)
            }
        } else {
            OutlinedTextField(
                value = number.value,
                onValueChange = { number.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                singleLine = true,
                label = { Text(strings.get(K.pilotBaselineValue)) },
                suffix = { Text(entry.unit) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        Spacer(Modifier.height(T.s2))
        OutlinedTextField(
            value = note.value,
            onValueChange = { if (it.length <= BASELINE_NOTE_LIMIT) note.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text(strings.get(K.pilotBaselineNote)) },
            supportingText = {
                LtrText("${note.value.length}/$BASELINE_NOTE_LIMIT", TypeScale.caption, Ink.quiet)
            },
        )
        error.value?.let {
            Text(text = it, color = Ink.bad, style = TypeScale.caption)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Save needs idle state and canSave's approval of the current number and day, so
            // validity is checked on each recomposition as the fields change.
            Button(
                onClick = { run(clearing = false) },
                enabled =
                    !busy.value &&
                        stats.canSave(entry, number.value, day.value),
            ) {
                Text(strings.get(K.save), style = TypeScale.label)
            }
            // Clearing is only offered once a baseline has been set.
            if (has.value) {
                Spacer(Modifier.width(T.s2))
                TextButton(
                    onClick = { run(clearing = true) },
                    enabled = !busy.value,
                ) {
                    Text(strings.get(K.pilotBaselineClear), style = TypeScale.label)
                }
            }
        }
    }

    if (showDatePicker.value) {
        // If the stored day does not parse, existing is null and the picker opens with nothing
        // selected.
        val existing = Format.parseDay(day.value)
        val pickerState =
            rememberDatePickerState(
                initialSelectedDateMillis =
                    // A local calendar day as UTC midnight.
                    existing?.let { it.toEpochDays() * 86_400_000L },
            )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickerState.selectedDateMillis?.let {
                            day.value = Format.day(Instant.fromEpochMilliseconds(it))
                        }
                        showDatePicker.value = false
                    },
                    enabled = pickerState.selectedDateMillis != null,
                ) {
                    Text(strings.get(K.select), style = TypeScale.label)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker.value = false }) {
                    Text(strings.get(K.cancel), style = TypeScale.label)
                }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/*
 * Renders a scrollable detail sheet for one pilot metric. It shows the headline value, or a
 * not-measurable chip with an optional reason, then the definition, an optional breakdown of parts
 * and an optional monthly trend with bars. Each optional section appears only when its list has
 * entries. The ltr flags on the metric and on each part decide whether a value is drawn with
 * LtrText or plain Text. All fixed labels come from the passed Strings, looked up by K keys.
 */
@Composable
private fun ColumnScope.MetricSheet(metric: PilotMetric, strings: Strings) {
    // This inner Column carries its own vertical scroll, so a long breakdown or trend scrolls
    // instead of being cut off.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6),
    ) {
        Text(metric.label, style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.S2))
        val valueText = metric.value
        // A null value means the metric has no figure, so the chip replaces it. The why caption is
        // added only when why is also non-null.
        if (valueText == null) {
            StatusChip(strings[K.pilotNotMeasurable])
            metric.why?.let {
                Text(
                    it,
                    style = TypeScale.caption,
                    color = Ink.secondary,
                )
            }
        } else if (metric.ltr) {
            // When the metric's ltr flag is set, the headline figure goes through LtrText.
            // Otherwise it uses plain Text with the same figure style.
            LtrText(valueText, style = TypeScale.figure, color = Ink.primary)
        } else {
            Text(valueText, style = TypeScale.figure, color = Ink.primary)
        }

        Spacer(Modifier.height(T.S4))
        OpsTitle(strings[K.pilotDefinition])
        Text(
            metric.definition,
            style = TypeScale.body,
            color = Ink.secondary,
        )

        // When parts is empty, the whole breakdown section is skipped, including its spacer and
        // heading.
        if (metric.parts.isNotEmpty()) {
            Spacer(Modifier.height(T.S5))
            OpsTitle(strings[K.pilotBreakdown])
            metric.parts.forEach { p ->
                Row(
                    Modifier.padding(vertical = T.S1),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives the label all leftover width, which pushes the value to the
                    // row's end edge.
                    Text(
                        p.label,
                        style = TypeScale.body,
                        color = Ink.primary,
                        modifier = Modifier.weight(1f),
                    )
                    // Each part uses its own ltr flag, not the metric's.
                    if (p.ltr) LtrText(p.value, style = TypeScale.label, color = Ink.primary)
                    else Text(p.value, style = TypeScale.label, color = Ink.primary)
                }
            }
        }

        if (metric.months.isNotEmpty()) {
            Spacer(Modifier.height(T.S5))
            OpsTitle(strings[K.pilotTrend])
            metric.months.forEach { month ->
                Row(
                    Modifier.padding(vertical = T.S1),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed width of T.S12 + T.S4 puts every bar's start at the same position,
                    // however long the month text is.
                    LtrText(
                        month.month,
                        style = TypeScale.caption,
                        color = Ink.secondary,
                        modifier = Modifier.width(T.S12 + T.S4),
                    )
                    // The bar fills the space between the month label and the value.
                    Bar(month.fraction, Modifier.weight(1f))
                    Spacer(Modifier.width(T.S3))
                    // A month with a null value still gets its bar from fraction, but shows the
                    // not-measurable text in place of a figure.
                    val v = month.value ?: strings[K.pilotNotMeasurable]
                    // Month values follow the metric's ltr flag, not a per-month setting.
                    if (metric.ltr) LtrText(v, style = TypeScale.label, color = Ink.primary)
                    else Text(v, style = TypeScale.label, color = Ink.primary)
                }
            }
            // The partial-month footnote is printed once, below all month rows, and only when
            // anyPartial is true.
            if (metric.anyPartial) {
                Text(
                    "* ${strings[K.pilotPartialMonth]}",
                    style = TypeScale.caption,
                    color = Ink.secondary,
                    modifier = Modifier.padding(top = T.S1),
                )
            }
        }
    }
}

/** Writes [value] into the shared filter, which reloads what it describes. */
private fun change(filter: MutableState<ReviewFilter>, value: ReviewFilter) {
    filter.value = value
}

private fun changeStoreReviewsFilter(state: MutableState<ReviewFilter>, value: ReviewFilter) {
    state.value = value
}

private fun storeReviewsFilter(state: MutableState<ReviewFilter>): ReviewFilter = state.value

private fun setStoreReviewsFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Reads the unread counts again and bumps [cardCount], which reloads the summary and the list. */
private suspend fun reloadPage(
    strings: Strings,
    reviews: StoreReviews,
    cardCount: MutableIntState,
    vararg shown: MutableState<*>,
) {
    reviews.takeCounts()
    cardCount.intValue += 1
}

/**
 * Pulls the stores ([server]: all of them through the server, else only the counts again), shows
 * the answer, and on success reads the counts and bumps [cardCount]; [syncing] clears either way.
 */
private suspend fun runSync(
    reviews: StoreReviews,
    server: Boolean,
    toaster: Toaster,
    syncing: MutableState<Boolean>,
    cardCount: MutableIntState,
) {
    val answer = if (server) reviews.sync(null) else Answer(true, null)
    syncing.value = false
    answer.toast?.let(toaster::show)
    if (answer.ok) {
        reviews.takeCounts()
        cardCount.intValue += 1
    }
}

/** Pulls one store's reviews, with its name in [syncingPlatform] meanwhile. */
private fun sync(
    scope: CoroutineScope,
    syncingPlatform: MutableState<String?>,
    reviews: StoreReviews,
    toaster: Toaster,
    cardCount: MutableIntState,
    platform: String,
) {
    syncingPlatform.value = platform
    scope.launch {
        val answer = reviews.sync(platform)
        syncingPlatform.value = null
        answer.toast?.let(toaster::show)
        if (answer.ok) {
            reviews.takeCounts()
            cardCount.intValue += 1
        }
    }
}

/** The prompts card: whether the in-app prompt is on (a switch, off while [busy]), then how often it asked and what arrived. */
@Composable
private fun promptsCardContent(
    strings: Strings,
    prompts: PromptsView,
    set: (Boolean) -> Unit,
    busy: Boolean,
    column: ColumnScope,
) = with(column) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(prompts.state, Modifier.weight(1f), color = Ink.primary, style = TypeScale.label)
        Switch(checked = prompts.on, onCheckedChange = set, enabled = !busy)
    }
    for (facts in listOf(prompts.windows, prompts.stores, prompts.moments)) {
        Spacer(Modifier.height(T.s3))
        facts.forEach { FactBlock(it) }
    }
}
