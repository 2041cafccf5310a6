/*
 * Helpers for a manager screen of store reviews. Filter taps read the current ReviewFilter from
 * one shared MutableState, ask StoreReviews for the next value and pass both to change. The
 * composables draw version and language pills from a ReviewSummary and one status block per
 * StoreStatus. Reload and sync helpers start their work on a caller-supplied CoroutineScope and
 * return at once, while syncingPlatform, the syncing flag and cardCount carry progress between the
 * UI and that work.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.ReviewFigure
import net.zalledor.shared.admin.ReviewFilter
import net.zalledor.shared.admin.ReviewSummary
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.admin.StoreStatus
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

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
