/*
 * Runs a three-step shift-swap request screen in Compose: an overview of the user's own
 * assignment, a list of candidate exchanges and giveaways, and a detail view of one chosen
 * giveaway. SwapRequestScreen keeps all state in remembered variables, and the visible step is
 * derived from whether `options` and `chosen` are set, so moving forward or back just sets or
 * clears them. Data comes from SwapFlow calls wrapped by `load(s)` into Load states. Any send goes
 * through a confirmation dialog driven by `picked`, then `send` calls `flow.request` and either
 * reports the new swap id or keeps a refusal for display. The private builders below it draw the
 * option list, shift legs, labelled facts, reason rows and initials avatars.
 */
package net.zalledor.feature.requests

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch

import net.zalledor.design.EmptyState
import net.zalledor.design.Eyebrow
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NoteCard
import net.zalledor.design.PrimaryButton
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.pagePadding
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.SwapFlow
import net.zalledor.shared.requests.SwapLeg
import net.zalledor.shared.requests.SwapOption
import net.zalledor.shared.requests.SwapOptions
import net.zalledor.shared.requests.SwapReason
import net.zalledor.shared.requests.SwapSend
import net.zalledor.shared.requests.SwapStart

/**
 * Entry composable for a swap request on one assignment; a non-null `withName` changes the titles
 * and adds a "choose other" action to the empty state, and `onSent` receives the swap id returned
 * on success.
 */
@Composable
fun SwapRequestScreen(
    flow: SwapFlow,
    s: Strings,
    assignmentId: String,
    withId: String?,
    withName: String?,
    onBack: () -> Unit,
    onSent: (String) -> Unit,
) {
    var start by remember { mutableStateOf<Load<SwapStart>>(Load.Loading) }
    // Null means step 0; assigning Load.Loading both moves to step 1 and triggers the options
    // effect below.
    var options by remember { mutableStateOf<Load<SwapOptions>?>(null) }
    // Pairs the option with its index in the giveaway list; index 0 can carry the "recommended"
    // badge.
    var chosen by remember { mutableStateOf<Pair<SwapOption, Int>?>(null) }
    // Non-null shows the confirmation dialog for this option.
    var picked by remember { mutableStateOf<SwapOption?>(null) }
    // Holds the last request result that came back with a refusal title, shown on step 2.
    var refusal by remember { mutableStateOf<SwapSend?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Counter used only as an effect key; incrementing it reloads the options list.
    var retry by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val toast = LocalToast.current

    // Keyed on Unit, so the overview loads once while the screen stays in composition.
    LaunchedEffect(Unit) {
        start = load(s) { flow.start(assignmentId) }
    }

    // The key is the boolean, not the value, so writing the Loading→Ready result does not restart
    // the effect. Clearing options flips the key to false, which cancels any load in flight and
    // then does nothing.
    LaunchedEffect(options != null, retry) {
        if (options != null) {
            options = load(s) { flow.options(assignmentId, withId, withName) }
        }
    }

    // Shared by the confirm dialog; `busy` disables the send button until the request returns.
    fun send(o: SwapOption) {
        busy = true
        scope.launch {
            val result = flow.request(assignmentId, o)
            busy = false
            // Any toast is shown first, whatever the outcome.
            result.toast?.let { toast.show(it) }
            if (result.swapId != null) {
                onSent(result.swapId!!)
            } else if (result.refusalTitle != null) {
                // A result with neither swapId nor refusalTitle only shows its toast.
                refusal = result
                // An exchange is confirmed straight from the list with no chosen candidate, so
                // this jumps to step 2 with index 0 to make the refusal card visible.
                if (chosen == null) chosen = o to 0
            }
        }
    }

    // 0: request overview, 1: candidate list, 2: chosen candidate.
    val step = when {
        // Checked before options, so step 2 wins whenever a candidate is chosen.
        chosen != null -> 2
        options != null -> 1
        else -> 0
    }

    val onStepBack: () -> Unit = {
        when (step) {
            // Clearing options also cancels an unfinished options load via the effect key.
            1 -> options = null
            2 -> {
                // Options stay loaded, so returning from step 2 shows the list without reloading.
                chosen = null
                refusal = null
            }
            else -> onBack()
        }
    }
    // Disabled on the overview so the system back reaches the enclosing handler.
    BackHandler(enabled = step > 0) { onStepBack() }

    val screenTitle = when (step) {
        1 -> flow.candidatesTitle(withName)
        2 -> flow.compatTitle
        else -> flow.title(withName)
    }

    NScreen(screenTitle, onStepBack, s.get(K.back)) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            state = listState,
            contentPadding = pagePadding(T.gutter, T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s3),
        ) {
            when (step) {
                0 -> when (val current = start) {
                    Load.Loading -> item { LoadingSkeleton(2, 120) }
                    is Load.Failed -> item {
                        EmptyState(current.text, icon = NIcons.warnOutline, reference = current.ref) {
                            // Reloads directly rather than through the Unit-keyed effect; the
                            // failed card stays until the new result replaces it.
                            TonalButton({ scope.launch { start = load(s) { flow.start(assignmentId) } } }) {
                                Text(s.get(K.retry))
                            }
                        }
                    }
                    is Load.Ready -> {
                        val request = current.value
                        item { Eyebrow(request.title) }

                        item {
                            NCard {
                                Leg(request.mine)
                            }
                        }

                        item { Text(request.explainer, color = Ink.secondary, style = TypeScale.caption) }

                        item {
                            NCard {
                                // The divider only appears when there is a deadline above the
                                // approval fact.
                                request.deadline?.let {
                                    Fact(flow.deadlineLabel, it)
                                    HairLine()
                                }
                                Fact(flow.approvalLabel, request.approval)
                            }
                        }

                        item {
                            // When swapping is not allowed the explanation replaces the button.
                            if (request.canSwap) {
                                PrimaryButton(flow.showCandidates, false, { options = Load.Loading })
                            } else {
                                NoteCard(request.why)
                            }
                        }
                    }
                }

                1 -> when (val current = options) {
                    // Null is listed only to keep the when exhaustive; step 1 implies options is
                    // set.
                    null, Load.Loading -> item { LoadingSkeleton(3, 110) }
                    is Load.Failed -> item {
                        EmptyState(current.text, icon = NIcons.warnOutline, reference = current.ref) {
                            // Options remain Failed until the reload result arrives.
                            TonalButton({ retry++ }) { Text(s.get(K.retry)) }
                        }
                    }
                    is Load.Ready -> optionItems(
                        flow,
                        current.value,
                        withName != null,
                        onChooseOther = onBack,
                        onExchange = { if (!busy) picked = it },
                        onSeeExchanges = { scope.launch { listState.animateScrollToItem(0) } },
                        onChoose = { opt, index -> chosen = opt to index },
                    )
                }

                else -> chosen?.let { (option, index) ->
                    item {
                        NCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Avatar(option.initial)
                                Spacer(Modifier.width(T.s3))
                                Text(
                                    flow.shown(option),
                                    Modifier.weight(1f),
                                    color = Ink.primary,
                                    maxLines = 1,
                                    style = TypeScale.heading,
                                )
                                // Same badge rule as the list: the first giveaway is marked only
                                // when there are no exchanges.
                                if (index == 0 && (options as? Load.Ready<SwapOptions>)?.value?.exchanges?.isEmpty() == true) {
                                    Text(flow.recommended, color = Ink.good, style = TypeScale.caption)
                                }
                            }
                        }
                    }

                    item {
                        NCard {
                            for (reason in option.reasons) Reason(reason)
                        }
                    }

                    item { Text(flow.compatNote, color = Ink.secondary, style = TypeScale.caption) }

                    // Copied to a local so the delegated state can be smart-cast.
                    val refused = refusal
                    if (refused != null) {
                        item {
                            NCard(Modifier, Ink.warn) {
                                // send only stores results with a refusal title, so the empty
                                // fallback only satisfies the type.
                                Text(refused.refusalTitle ?: "", color = Ink.primary, style = TypeScale.label)
                                refused.refusalMessage?.let {
                                    Text(it, color = Ink.secondary, style = TypeScale.body)
                                }
                                for (reason in refused.violations) Reason(reason)
                            }
                        }
                        item {
                            TonalButton(
                                {
                                    // Returns to step 1 and bumps retry, so the list reloads; the
                                    // previous Ready list stays on screen until the new result
                                    // lands.
                                    refusal = null
                                    chosen = null
                                    retry++
                                },
                                Modifier.fillMaxWidth().height(T.hPrimary),
                            ) { Text(flow.showAlternatives) }
                        }
                    } else {
                        item {
                            // Opens the confirmation dialog rather than sending.
                            PrimaryButton(flow.send, busy, { picked = option })
                        }
                    }
                }
            }
        }
    }

    // Confirm clears `picked` before sending, so the dialog closes while the request runs.
    picked?.let { option ->
        val withSomeone = option.counterpartAssignmentId != null
        AlertDialog(
            onDismissRequest = { picked = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        picked = null
                        send(option)
                    },
                ) { Text(flow.confirmSubmit) }
            },
            dismissButton = {
                TextButton(onClick = { picked = null }) { Text(s.get(K.cancel)) }
            },
            title = { Text(flow.confirmTitle(withSomeone), style = TypeScale.heading) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(T.s3)) {
                    if (withSomeone) {
                        (start as? Load.Ready<SwapStart>)?.value?.mine?.let {
                            Text(flow.gives(option.name), style = TypeScale.caption)
                            Leg(it)
                        }
                        option.theirs?.let {
                            Text(flow.takes(option.name), style = TypeScale.caption)
                            Leg(it)
                        }
                    }
                    Text(flow.confirmBody(option.name), style = TypeScale.body)
                }
            },
        )
    }
}

/**
 * Adds the step-1 items in order: empty state (which ends the list), exchanges, giveaway header,
 * giveaways. Exchange keys include the index, so repeated employee ids there still get distinct
 * keys; giveaway keys use the employee id alone, and LazyColumn rejects duplicate keys, so each
 * employee may appear only once among giveaways.
 */
private fun LazyListScope.optionItems(
    flow: SwapFlow,
    v: SwapOptions,
    withSomeone: Boolean,
    onChooseOther: () -> Unit,
    onExchange: (SwapOption) -> Unit,
    onSeeExchanges: () -> Unit,
    onChoose: (SwapOption, Int) -> Unit,
) {
    val empty = v.empty
    if (empty != null) {
        item {
            EmptyState(
                empty,
                v.emptyBody,
                action = if (withSomeone) {
                    { TonalButton(onChooseOther) { Text(flow.chooseOther) } }
                } else {
                    null
                },
            )
        }
        return
    }

    if (v.exchanges.isNotEmpty()) {
        item { Eyebrow(flow.exchangesHeader) }
        item { Text(flow.exchangesNote, color = Ink.secondary, style = TypeScale.caption) }
        v.exchanges.forEachIndexed { index, option ->
            item(key = "x-${option.employeeId}-$index") {
                NCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar(option.initial)
                        Spacer(Modifier.width(T.s3))
                        Text(flow.shown(option), color = Ink.primary, maxLines = 1, style = TypeScale.label)
                    }
                    option.theirs?.let {
                        Spacer(Modifier.height(T.s2))
                        Text(flow.youTakeInReturn, color = Ink.quiet, style = TypeScale.eyebrow)
                        Leg(it)
                    }
                    for (reason in option.reasons) Reason(reason)
                    Spacer(Modifier.height(T.s2))
                    PrimaryButton(flow.chooseExchange, false, { onExchange(option) })
                }
            }
        }
    }

    // The giveaway header is shown even when the giveaway list is empty.
    item { Eyebrow(flow.giveawaysHeader) }

    if (v.giveaways.isEmpty()) {
        item {
            NCard {
                Text(flow.noGiveaway, color = Ink.primary, style = TypeScale.label)
                Spacer(Modifier.height(T.s2))
                Text(flow.noGiveawayWhy, color = Ink.primary, style = TypeScale.body)
                // Pointing to exchanges is offered only when some exist above.
                if (v.exchanges.isNotEmpty()) {
                    Spacer(Modifier.height(T.s4))
                    TonalButton(onSeeExchanges, Modifier.fillMaxWidth()) { Text(flow.seeExchanges) }
                }
            }
        }
    }

    v.count?.let { count ->
        item { Text(count, color = Ink.secondary, style = TypeScale.caption) }
    }

    v.giveaways.forEachIndexed { index, option ->
        item(key = "g-${option.employeeId}") {
            NCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(option.initial)
                    Spacer(Modifier.width(T.s3))
                    Text(
                        flow.shown(option),
                        Modifier.weight(1f),
                        color = Ink.primary,
                        maxLines = 1,
                        style = TypeScale.label,
                    )
                    // Example: with no exchanges, the giveaway at index 0 gets "recommended" and
                    // index 1 does not; with any exchange, none do.
                    if (index == 0 && v.exchanges.isEmpty()) {
                        Text(flow.recommended, color = Ink.good, style = TypeScale.caption)
                    }
                }
                HairLine()
                for (reason in option.reasons) Reason(reason)
                Spacer(Modifier.height(T.s2))
                // The index is passed on so step 2 can repeat the same badge rule.
                PrimaryButton(flow.chooseColleague, false, { onChoose(option, index) })
            }
        }
    }
}

// ─── Leg of an exchange ────────────────────────────────────────────────────────
@Composable
private fun Leg(leg: SwapLeg) {
    // Shift code chip and date on one row, with the optional time beneath.
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShiftChip(leg.code)
        Spacer(Modifier.width(T.s2))
        LtrText(leg.date, TypeScale.label, Ink.primary)
    }
    leg.time?.let { LtrText(it, TypeScale.caption, Ink.secondary) }
}

@Composable
private fun Fact(label: String, value: String) {
    // Muted label above its value, with vertical padding between stacked facts.
    Column(modifier = Modifier.padding(vertical = T.s2)) {
        Text(label, color = Ink.quiet, style = TypeScale.eyebrow)
        Text(value, color = Ink.primary, style = TypeScale.body)
    }
}

@Composable
private fun Reason(reason: SwapReason) {
    Row(
        modifier = Modifier.padding(vertical = 4.dp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any kind other than the two listed, including unknown strings, gets the good colour.
        val color = when (reason.kind) {
            "BLOCKING" -> Ink.bad
            "WARNING" -> Ink.warn
            else -> Ink.good
        }
        Box(
            modifier = Modifier
                .size(T.s2)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.width(T.s2))
        Text(reason.text, color = Ink.primary, style = TypeScale.body)
    }
}

@Composable
private fun Avatar(initial: String) {
    // Fixed 34dp circle showing the option's initial.
    Box(
        modifier = Modifier
            .size(34.dp())
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Text(initial, color = Ink.secondary, style = TypeScale.label)
    }
}

/**
 * Converts a plain Int to Dp for the fixed sizes used above.
 */
private fun Int.dp(): Dp = Dp(this.toFloat())
