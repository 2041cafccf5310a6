/*
 * Shows one review, picked by id, on a screen with back navigation, loading its view inside a
 * pull-to-refresh container. One integer counter drives every reload. Pull to refresh, retry after
 * a failure and the callback given to the loaded body all increment it, which restarts the load
 * effect. The load state picks the page body and decides whether the versions action appears.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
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
import net.zalledor.design.NScreen
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.T.r
import net.zalledor.design.T.s1
import net.zalledor.design.T.s2
import net.zalledor.design.T.s3
import net.zalledor.design.T.s4
import net.zalledor.design.T.s5
import net.zalledor.design.T.s6
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ConflictView
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.Review
import net.zalledor.shared.manager.ReviewView
import net.zalledor.shared.manager.Tint
import net.zalledor.shared.requests.Answer

@Composable
fun ReviewScreen(
    review: Review,
    roster: HeadRoster,
    strings: Strings,
    id: String,
    onBack: () -> Unit,
    open: (String) -> Unit,
    onApproved: () -> Unit,
) {
    // Used only as an effect key: each increment from 0 to 1, 2 and so on relaunches the load.
    var attempt by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    // Only the effect assigns this, and never back to Loading, so a refresh keeps the old content
    // or error until the new result arrives.
    var data by remember { mutableStateOf<Load<ReviewView>>(Load.Loading) }
    // Reloads whenever the attempt counter is bumped (pull to refresh or retry).
    LaunchedEffect(attempt) {
        data = load(strings) { loadReview(review, id) }
        // Cleared only after the new result is stored, so the refresh indicator stays until data
        // is in place.
        refreshing = false
    }
    NScreen(
        title = strings.get(K.reviewTitle),
        onBack = onBack,
        backLabel = strings.get(K.back),
        // The versions entry, shown once the review has loaded.
        actions = {
            if (data is Load.Ready) {
                // The route uses the same id the review was loaded with.
                BarIcon(
                    NIcons.history,
                    strings.get(K.versionsTitle),
                    onClick = { open("/m/schedule/$id/versions") },
                )
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                attempt++
            },
            modifier = Modifier.padding(padding),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .pageScroll()
                    .padding(horizontal = T.gutter, vertical = T.s4),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Binding to a local lets the branches smart-cast the delegated state.
                when (val current = data) {
                    // Seen only on the first load, since reloads keep the previous state.
                    Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 118)

                    is Load.Failed -> Failed(current, strings) { attempt++ }

                    is Load.Ready -> Body(
                        review,
                        roster,
                        strings,
                        id,
                        current.value,
                        open,
                        onApproved,
                    ) { attempt++ }
                }
            }
        }
    }
}

/*
 * Renders a schedule review and drives its workflow actions from a ReviewView, with a Review for
 * the actions and quality load and a HeadRoster for fairness figures. Buttons mostly set local
 * state (approveMessage, confirmPublish, pendingAction), and that state shows the matching dialog
 * further down. Confirming a dialog, or pressing submit or approve, goes through act. act runs the
 * suspend call on the composition's coroutine scope, flips the shared busy flag around it, and
 * then either calls onOk and reload or shows the error as a toast. Which sections and buttons
 * appear depends only on flags and nullable fields of the view.
 */
/**
 * The review screen's body: status, returned note, score, quality and fairness,
 * the action buttons, conflicts and unmet rows, and the dialogs they open.
 */
@Composable
private fun Body(
    review: Review,
    roster: HeadRoster,
    strings: Strings,
    id: String,
    view: ReviewView,
    open: (String) -> Unit,
    onApproved: () -> Unit,
    reload: () -> Unit,
) {
    // Shared by every button: while true, all of them are disabled and the button column is drawn
    // at half alpha. It is set only inside coroutines launched from this scope.
    val busy = remember { mutableStateOf(false) }
    // Holds "return" or "cancel" to pick which ReasonDialog the when at the end shows. null shows
    // neither, and each dialog's onDismiss puts it back to null.
    val pendingAction = remember { mutableStateOf<String?>(null) }
    // The approve confirm holds its message while it is up.
    val approveMessage = remember { mutableStateOf<String?>(null) }
    // true shows the publish ConfirmDialog, and its onDismiss sets it back to false.
    val confirmPublish = remember { mutableStateOf(false) }
    // A Compose-remembered scope, so coroutines launched by act and by the one-act button are
    // cancelled when Body leaves the composition.
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    // A present blockedLine disables submit, approve, publish and the one-act button. Return, view
    // roster, edit and cancel stay usable.
    val blocked = view.blockedLine != null

    /** Runs one review action while the buttons are busy; on success runs [onOk] and reloads. */
    fun act(onOk: (Answer) -> Unit = {}, work: suspend () -> Answer) {
        // busy is cleared as soon as work returns, before the answer is looked at, so the buttons
        // come back after both Ok and Err. On Ok, onOk runs first and reload follows.
        scope.launch {
            busy.value = true
            val answer = work()
            busy.value = false
            // Either way the answer's message shows as a toast; an Err skips reload, so the screen
            // keeps what it already shows.
            if (answer.ok) {
                onOk(answer)
                reload()
            }
            answer.toast?.let(toast::show)
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The chip takes its colour from the view's stateTone, through the same tint() mapping the
        // conflict groups use.
        StatusChip(view.stateLabel, view.stateTone.let { tint(it) })
        Spacer(Modifier.width(s3))
        Column(Modifier.weight(1f)) {
            view.ward?.let { Text(it, style = TypeScale.label, color = Ink.primary) }
            LtrText(view.range, style = TypeScale.caption, color = Ink.secondary)
        }
    }
    Spacer(Modifier.height(s3))

    // The warning-tinted note block appears only when the view carries a returned note. The tint
    // is 0.16 alpha in dark mode and 0.08 in light.
    view.returned?.let { note ->
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(r))
                .background(Ink.warn.copy(alpha = if (Ink.dark) 0.16f else 0.08f))
                .padding(s4),
        ) {
            Text(
                strings.get(K.reviewReturnedTitle),
                style = TypeScale.label,
                color = Ink.warn,
            )
            // The spacer sits inside the let, so no gap is left when the note has no author line.
            note.by?.let { Spacer(Modifier.height(s1)); Text(it, style = TypeScale.caption, color = Ink.secondary) }
            Spacer(Modifier.height(s2))
            Text(note.reason, style = TypeScale.body, color = Ink.primary)
        }
        Spacer(Modifier.height(s3))
    }

    view.score?.let { ScoreCard(strings, it) }

    if (view.showQuality) {
        Spacer(Modifier.height(s3))
        // This counter is passed to rememberLoad together with strings and id, so a retry tap that
        // bumps it from 0 to 1 gives the load a new input. Because it is remembered inside the if,
        // it is dropped whenever showQuality turns false.
        val qualityRetry = remember { mutableIntStateOf(0) }
        rememberLoad(strings, qualityRetry.intValue, id) { review.quality.load(id, true) }
            .let { q ->
                when (q) {
                    Load.Loading -> LoadingSkeleton(4, 28)
                    is Load.Failed -> Failed(q, strings) { qualityRetry.intValue++ }
                    is Load.Ready -> QualityCard(strings, q.value)
                }
            }
        // Fairness sits inside the quality branch, so it shows only when showQuality and
        // showFairness are both true.
        if (view.showFairness) {
            Spacer(Modifier.height(s4))
            Text(strings.get(K.rosterHubFairnessTitle), style = TypeScale.heading, color = Ink.primary)
            Spacer(Modifier.height(s2))
            // A separate counter from qualityRetry, so retrying the figures leaves the quality
            // load's inputs unchanged.
            val figuresRetry = remember { mutableIntStateOf(0) }
            rememberLoad(strings, figuresRetry.intValue, id) {
                roster.figures(id)
            }.let { fq ->
                when (fq) {
                    Load.Loading -> LoadingSkeleton(4, 28)
                    is Load.Failed -> Failed(fq, strings) { figuresRetry.intValue++ }
                    is Load.Ready -> FiguresTable(strings, fq.value)
                }
            }
        }
    }

    // Time-limited notice, shown only when the view flags it.
    if (view.timeLimited) {
        Spacer(Modifier.height(s3))
        TimeLimited(strings)
    }

    Spacer(Modifier.height(s6))

    // The reason the buttons below are disabled, shown next to what it blocks.
    view.blockedLine?.let { line ->
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(r))
                .background(Ink.bad.copy(alpha = if (Ink.dark) 0.16f else 0.08f))
                .padding(s4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(NIcons.warn, null, Modifier.size(19.dp), tint = Ink.bad)
            Spacer(Modifier.width(s3))
            Text(line, style = TypeScale.label, color = Ink.bad)
        }
        Spacer(Modifier.height(s3))
    }

    // The one act, then whichever ends are open to this user.
    Column(
        Modifier.alpha(if (busy.value) 0.5f else 1f),
        verticalArrangement = Arrangement.spacedBy(s2),
    ) {
        // This button does not approve by itself. It fetches a prompt with approvePrompt, and a
        // non-null result in approveMessage opens the confirm dialog. The real approval, which
        // also calls onApproved, happens in that dialog's onConfirm. busy is toggled by hand here
        // instead of through act, so neither reload nor toast runs.
        if (view.oneAct) {
            PrimaryButton(
                text = strings.get(K.approveSchedule),
                false,
                onClick = {
                    scope.launch {
                        busy.value = true
                        approveMessage.value = review.approveBody(id, view.departmentId)
                        busy.value = false
                    }
                },
                enabled = !busy.value && !blocked,
            )
        }
        if (view.canSubmit) {
            TonalButton(
                onClick = { act { review.submit(id) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && !blocked,
            ) { Text(strings.get(K.submitForReview), style = TypeScale.label) }
        }
        // This path calls review.approve(id) straight through act with no confirmation and no
        // onOk, so onApproved is not called. Only the one-act dialog calls it.
        if (view.canApprove) {
            PrimaryButton(
                text = strings.get(K.approveSchedule),
                false,
                onClick = { act { review.approve(id) } },
                enabled = !busy.value && !blocked,
            )
        }
        // Returning is not gated by blocked; it only waits for busy to clear.
        if (view.canReturn) {
            TonalButton(
                onClick = { pendingAction.value = "return" },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(strings.get(K.returnForChanges), style = TypeScale.label) }
        }
        if (view.canPublish) {
            TonalButton(
                { confirmPublish.value = true },
                Modifier.fillMaxWidth(),
                enabled = !busy.value && !blocked,
            ) { Text(strings.get(K.publishSchedule), style = TypeScale.label) }
        }
        // View roster and edit on roster both call open with the same rosterId and differ only in
        // their label.
        if (view.canViewRoster) TonalButton(
            { open(view.rosterId) },
            Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text(strings.get(K.reviewViewRoster), style = TypeScale.label) }
        if (view.canEditOnRoster) TonalButton(
            { open(view.rosterId) },
            Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text(strings.get(K.reviewEditOnRoster), style = TypeScale.label) }
        // Cancel is a text button in the bad colour that only opens the cancel ReasonDialog. The
        // actual call happens after a reason is given.
        if (view.canCancel) {
            TextButton(
                { pendingAction.value = "cancel" },
                Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(strings.get(K.cancelRoster), style = TypeScale.label, color = Ink.bad) }
        }
    }

    SectionHeader(strings.get(K.conflictsTitle))
    // The empty state shows when noConflicts is set, but the groups are still iterated after it
    // either way.
    if (view.noConflicts) {
        EmptyState(strings.get(K.noConflicts), compact = true, icon = NIcons.check)
    }
    view.groups.forEach { group ->
            Row(Modifier.padding(top = s5, bottom = s3), verticalAlignment = Alignment.CenterVertically) {
                // Groups with the neutral tone get the info glyph, and every other tone gets the
                // warn glyph, in the group's own tint.
                Icon(
                    if (group.tone == Tint.neutral) NIcons.info else NIcons.warn,
                    null,
                    modifier = Modifier.size(17.dp),
                    tint = group.tone.let { tint(it) },
                )
                Spacer(Modifier.width(s2))
                Text(group.title, style = TypeScale.label, color = group.tone.let { tint(it) })
                Spacer(Modifier.width(s2))
                // The chip shows how many items the group has; a group of 3 conflicts shows "3".
                StatusChip(group.items.size.toString(), group.tone.let { tint(it) })
            }
            // Each card receives reload, so actions taken on a single conflict can refresh the
            // whole review.
            group.items.forEach { ConflictCard(review, strings, id, it, group.tone, reload) }
    }
    // The unmet section appears if either the header or the none message is present. If both are
    // set, both the empty state and the rows render.
    if (view.unmetHeader != null || view.unmetNone != null) {
        SectionHeader(strings.get(K.unmetTitle))
        view.unmetNone?.let { EmptyState(it, compact = true, icon = NIcons.check) }
        view.unmetHeader?.let { title ->
            Row(Modifier.padding(top = s5, bottom = s3), verticalAlignment = Alignment.CenterVertically) {
                Icon(NIcons.info, null, modifier = Modifier.size(17.dp), tint = Ink.secondary)
                Spacer(Modifier.width(s2))
                Text(title, style = TypeScale.label, color = Ink.secondary)
                Spacer(Modifier.width(s2))
                // The count of unmet rows, shown in the chip's default colour since no tint is
                // passed.
                StatusChip(view.unmet.size.toString())
            }
            view.unmet.forEach { row ->
                NCard(Modifier.padding(bottom = s3)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(row.name, style = TypeScale.label, color = Ink.primary, modifier = Modifier.weight(1f))
                        // The shift chip appears only for rows that carry a shift code.
                        row.shiftCode?.let { ShiftChip(it) }
                    }
                    Spacer(Modifier.height(s2))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(NIcons.date, null, modifier = Modifier.size(14.dp), tint = Ink.quiet)
                        Spacer(Modifier.width(s2))
                        LtrText(row.date, style = TypeScale.caption, color = Ink.quiet)
                    }
                    Spacer(Modifier.height(s2))
                    Text(row.reason, style = TypeScale.caption, color = Ink.secondary)
                }
            }
        }
    }
    // Bottom padding so the last card is not flush with the end of the scroll.
    Spacer(Modifier.height(s6))

    // Asks before approving; the message says what the approval leaves open.
    approveMessage.value?.let { message ->
        ConfirmDialog(
            title = strings.get(K.approveSchedule),
            body = message,
            confirmLabel = strings.get(K.approveSchedule),
            cancelLabel = strings.get(K.cancel),
            false,
            onConfirm = {
                act({ onApproved() }) { approveAndPublishAnswer(review, id, view) }
            },
            onDismiss = { approveMessage.value = null },
        )
    }

    // Confirming publishes through act, so an Ok reloads the review and an Err shows a toast.
    if (confirmPublish.value) {
        ConfirmDialog(
            title = strings.get(K.publishConfirmTitle),
            body = strings.get(K.publishConfirmDiff),
            confirmLabel = strings.get(K.publishSchedule),
            cancelLabel = strings.get(K.cancel),
            false,
            onConfirm = { act { review.publish(id) } },
            onDismiss = { confirmPublish.value = false },
        )
    }
    // Only the exact strings "return" and "cancel" show a dialog, and any other value shows
    // nothing. The reason typed into ReasonDialog arrives as it and is passed to returnForChanges
    // or cancel. Cancel adds an explanatory body and danger styling, while return has no body.
    when (pendingAction.value) {
        "return" -> ReasonDialog(
            strings = strings,
            title = strings.get(K.returnForChanges),
            label = strings.get(K.returnForChangesReason),
            confirm = strings.get(K.returnForChanges),
            body = null,
            destructive = false,
            onDismiss = { pendingAction.value = null },
            onConfirm = { act { sendBackAnswer(review, id, it) } },
        )
        "cancel" -> ReasonDialog(
            strings = strings,
            title = strings.get(K.cancelRoster),
            label = strings.get(K.cancelRosterReason),
            confirm = strings.get(K.cancelRoster),
            body = strings.get(K.cancelRosterBody),
            destructive = true,
            onDismiss = { pendingAction.value = null },
            onConfirm = { act { review.cancel(id, it) } },
        )
    }
}

/*
 * Renders the body of one conflict card from a ConflictView into the caller's column: a header, an
 * evidence row comparing actual and required values, an optional date and shift line, an optional
 * grant note, a stranded warning and an override button. The caller picks tint and accent and owns
 * both state flags. The card only sets confirming to true and reads busy to disable the button; it
 * never reads confirming or changes busy.
 */
// the body of a conflict card: name and description, the facts, the date and shift line,
// the grant note, the stranded warning and the override button
@Composable
private fun ColumnScope.conflictCard(
    v: ConflictView, strings: Strings, tint: Tint, accent: Color,
    confirming: MutableState<Boolean>, busy: MutableState<Boolean>,
) {
        Row(verticalAlignment = Alignment.Top) {
            // a neutral tint gets the info icon, every other tint the warning icon, both drawn in
            // accent.
            Icon(
                if (tint == Tint.neutral) NIcons.info else NIcons.warn,
                null, Modifier.padding(top = 2.dp).size(18.dp), accent,
            )
            Spacer(Modifier.width(T.s3))
            Column {
                // name is optional; when it is null only the description line shows.
                v.name?.let { Text(it, color = Ink.primary, style = TypeScale.label) }
                Text(v.what, color = Ink.primary, style = TypeScale.body)
            }
        }
        Spacer(Modifier.height(T.s4))

        // an evidence block: indented, compact — distinct from the prose above
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(T.rSm))
                .background(Ink.line)
                .padding(horizontal = T.s4, vertical = T.s3),
            verticalAlignment = Alignment.Top,
        ) {
            // both facts take weight 1f, so each gets half the width left after the spacer; only
            // the actual value takes the accent colour, while required stays in primary ink as the
            // reference.
            Fact(strings[K.actual], v.actual, accent, Modifier.weight(1f))
            Spacer(Modifier.width(T.s4))
            Fact(strings[K.required], v.required, Ink.primary, Modifier.weight(1f))
        }

        // the whole line is skipped when both are null, so no stray spacer is left behind.
        if (v.date != null || v.shiftCode != null) {
            Spacer(Modifier.height(T.s3))
            Row(verticalAlignment = Alignment.CenterVertically) {
                v.date?.let { LtrText(it, TypeScale.caption, Ink.secondary) }
                // the gap appears only when both items show, so a lone date or a lone chip has no
                // trailing or leading space.
                if (v.date != null && v.shiftCode != null) Spacer(Modifier.width(T.s2))
                v.shiftCode?.let { ShiftChip(it) }
            }
        }

        // the note shows only when granted is non-null; grantedReason is read only inside it, so a
        // reason without a grant never appears.
        v.granted?.let { granted ->
            Spacer(Modifier.height(T.s4))
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    NIcons.shield, null,
                    Modifier.padding(top = 2.dp).size(16.dp), Ink.warn,
                )
                Spacer(Modifier.width(T.s3))
                Column {
                    Text(granted, color = Ink.warn, style = TypeScale.eyebrow)
                    v.grantedReason?.let {
                        Spacer(Modifier.height(2.dp))
                        Text(it, color = Ink.secondary, style = TypeScale.caption)
                    }
                }
            }
        }

        if (v.stranded) {
            Spacer(Modifier.height(T.s4))
            // stranded edits are fixed on the roster, not here
            Text(
                strings[K.slotConflictFixOnRoster],
                color = Ink.warn, style = TypeScale.caption,
            )
        }

        // this check does not depend on stranded, so one card can show both the roster warning and
        // the button.
        if (v.overridable) {
            Spacer(Modifier.height(T.s4))
            // remember keeps one lambda across recompositions, and it writes through the captured
            // state object. Reading busy.value here recomposes the button, so it re-enables once
            // busy turns false.
            TonalButton(
                onClick = remember { { confirming.value = true } }, enabled = !busy.value,
                modifier = Modifier.heightIn(min = T.tapMin),
                content = {
                    Text(strings[K.approveOverride])
                },
            )
        }
}

/**
 * Stacks a caption-styled label over its value; the modifier goes on the Column, so the caller
 * sizes and places the whole pair.
 */
@Composable
private fun Fact(
    label: String,
    value: String,
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier,
) {
    Column(modifier) {
        Text(label, color = Ink.secondary, style = TypeScale.caption)
        // For example, an 11-character value exceeds 8 and is drawn in TypeScale.label, while a
        // 5-character value gets TypeScale.heading; the length check uses value alone, so the two
        // isolation marks are not counted.
        Spacer(Modifier.height(T.s1))
        // Bidi isolation keeps the value's direction independent of the surrounding text;
        // long values use the smaller label style.
        Text(
            "\u2068$value\u2069",
            color = color,
            style = if (value.length > 8) TypeScale.label else TypeScale.heading,
        )
    }
}

/**
 * One conflict of the review as a card in its group's tone. Its override button asks for a reason;
 * the answer accepts the gap or authorises the exception ([conflictCardAction]), then the review
 * reloads.
 */
@Composable
private fun ConflictCard(review: Review, strings: Strings, id: String, view: ConflictView, tone: Tint, reload: () -> Unit) {
    val confirming = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    NCard(Modifier.padding(bottom = T.s3), startRule = tint(tone)) {
        conflictCard(view, strings, tone, tint(tone), confirming, busy)
    }
    if (confirming.value) {
        ReasonDialog(
            strings = strings,
            title = strings.get(if (view.gap) K.acceptAsGap else K.approveOverride),
            label = strings.get(K.overrideReason),
            confirm = strings.get(if (view.gap) K.acceptAsGap else K.approveOverride),
            body = view.askBody,
            onDismiss = { confirming.value = false },
        ) { reason ->
            busy.value = true
            scope.launch { conflictCardAction(view, review, id, reason, toast, reload, busy) }
        }
    }
}
