/*
 * Draws the body of the store reviews tab in Compose from state that the caller owns and passes in
 * as MutableState holders. This composable writes only three of them: refresh (a counter), filter
 * (the current FilterState) and opened (the tapped card). Everything else (summary, cards,
 * loading, failures, hasMore, promptBusy) is only read here and filled by the caller. Every filter
 * change goes through a StoreReviews helper that returns a new FilterState, which is then assigned
 * back into the shared filter state. Actions that need work elsewhere are handed out through
 * loadMore, onPrompt and onStoreAction.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.FilterState
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.ReviewSummary
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.admin.StoreStatus
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// Body of the store reviews tab: filters, store status, then either the review
// list or the summary figures, distribution, trend and versions.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StoreReviewsTabPage(
    generation: Int,
    reviews: StoreReviews,
    strings: Strings,
    refreshState: MutableIntState,
    filterState: MutableState<FilterState>,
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
    onStoreAction: (StoreStatus) -> Unit,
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

    // A new generation of the tab page reloads the reviews.
    LaunchedEffect(generation) {
        // The effect reruns only when generation changes, and generation 0 leaves refresh alone;
        // for example, a change from 0 to 1 raises refresh from n to n+1.
        if (generation > 0) refresh++
    }

    // The selected segment comes from filter.platform, and each tap assigns the copy returned by
    // withPlatform back to the shared filter.
    Segmented(reviews.storeChoices, filter.platform ?: "", { filter = reviews.withPlatform(filter, it) })
    Text(strings.get(K.strFilterStars), Modifier.padding(top = T.s2), color = Ink.quiet, style = TypeScale.eyebrow)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
        // The star pills are always listed in the fixed order five down to one; hasStar decides
        // each pill's selected look, and a tap goes through withStars.
        listOf(5, 4, 3, 2, 1).forEach { stars ->
            Pill(reviews.starsLabel(stars), reviews.hasStar(filter, stars)) { filter = reviews.withStars(filter, stars) }
        }
    }
    // The version and language choices come from the loaded summary, so these rows are absent
    // until a summary exists and hide their headings when their lists are empty.
    summary?.let { current ->
        if (current.versionChoices.isNotEmpty()) {
            Text(strings.get(K.strFilterVersion), Modifier.padding(top = T.s2), color = Ink.quiet, style = TypeScale.eyebrow)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
                current.versionChoices.forEach { version ->
                    Pill(version, reviews.hasVersion(filter, version)) { filter = reviews.withVersion(filter, version) }
                }
            }
        }
        if (current.languageChoices.isNotEmpty()) {
            Text(strings.get(K.strFilterLanguage), Modifier.padding(top = T.s2), color = Ink.quiet, style = TypeScale.eyebrow)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
                current.languageChoices.forEach { language ->
                    Pill(language, reviews.hasLanguage(filter, language)) { filter = reviews.withLanguage(filter, language) }
                }
            }
        }
    }
    // The period row is drawn only when periodLabel returns non-null; its single pill is always
    // selected and strong, and tapping it assigns the filter returned by withoutPeriod.
    reviews.periodLabel(filter)?.let { period ->
        Text(strings.get(K.strFilterPeriod), Modifier.padding(top = T.s2), color = Ink.quiet, style = TypeScale.eyebrow)
        Pill(period, true, strong = true) { filter = reviews.withoutPeriod(filter) }
    }
    Spacer(Modifier.height(T.s3))
    // A summary failure replaces the caption only while no summary is shown.
    Text(
        summaryFailed?.takeIf { summary == null }?.text ?: reviews.caption(summary?.count),
        color = Ink.secondary,
        style = TypeScale.caption,
    )
    Spacer(Modifier.height(T.s4))
    // The status card is shown only when the summary has a non-empty stores list; a row whose
    // action is null gets no button, and the button passes the whole status to onStoreAction.
    summary?.stores?.takeIf { it.isNotEmpty() }?.let { stores ->
        OpsTitle(strings.get(K.strStatusTitle))
        NCard {
            stores.forEach { status ->
                Row(Modifier.fillMaxWidth().heightIn(min = T.tapMin), verticalAlignment = Alignment.CenterVertically) {
                    Text(status.line, Modifier.weight(1f), color = Ink.primary, style = TypeScale.caption)
                    status.action?.let { action ->
                        TextButton(onClick = { onStoreAction(status) }) {
                            Text(action, style = TypeScale.label)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(T.s5))
    }
    // listMode picks between the paged review list and the summary view, and the back button
    // leaves list mode through reviews.summaryMode.
    if (filter.listMode) {
        TextButton(onClick = { filter = reviews.summaryMode(filter) }) {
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
                    ReviewCardView(card, strings) { opened = card }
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
                                    .clickable { filter = reviews.forFigure(filter, current, figure) }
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
                // tapping a row assigns the filter returned by forStarBar.
                current.bars.forEach { bar ->
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = T.tapMin)
                            .clickable { filter = reviews.forStarBar(filter, bar) },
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
                                .clickable { filter = reviews.forVersionBar(filter, bar) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each row shows version, store and line; tapping it assigns the
                            // filter returned by forVersionBar.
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
