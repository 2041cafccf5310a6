/*
 * Shows a bottom sheet where a manager edits per-person nurse rules, either weekly fixed shift
 * patterns or a cap on nights, through the NurseRules seam. The composable seeds a local draft
 * from rules.start() and gets the team data through rememberLoad, which is passed a retry counter.
 * It then renders a loading, failed or ready state from that load. Every edit (add, cycle a day,
 * change the cap) replaces the draft with the value a NurseRules method returns, so nothing is
 * stored until a save. Both Save and a confirmed removal go through one local save function. It
 * runs rules.save in a coroutine, adopts the returned draft, shows any toast, and closes the sheet
 * only when the answer is ok.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.BarIcon
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.NurseRules
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.PrimaryButton
import net.zalledor.design.TonalButton
import net.zalledor.design.LtrText

/**
 * The shared shell for the team's nurse-rule lists.
 *
 * Fixed patterns and the night cap are two views of one person's rules, so they open in
 * one place. Adding, removing, cycling codes, and the cap stay on screen; saving makes
 * one server call ([NurseRules.save]) and applies whatever it returns.
 */
@Composable
fun NurseRulesSheet(rules: NurseRules, strings: Strings, onDismiss: () -> Unit, saved: () -> Unit) {
    // The rules as of opening and what I'm changing. Editing happens on the draft; it
    // only reaches the records on Save.
    var draft by remember { mutableStateOf(rules.start()) }
    // Bumped to try again.
    var retry by remember { mutableIntStateOf(0) }
    // The retry counter is handed to rememberLoad along with rules, and the Failed branch
    // increments it to try again. The resulting Load value drives the when below, and in the Ready
    // case its value feeds both the rows and the add picker.
    val load = rememberLoad(strings, retry, rules) { rules.team() }
    // The open "add" picker.
    var add by remember { mutableStateOf(false) }
    // True while Save is in flight; disables the sheet so I can't save twice.
    var busy by remember { mutableStateOf(false) }
    // The rule I'm about to remove, as id and name. Removing is destructive, so it
    // confirms first. Null = no pending removal.
    var pending by remember { mutableStateOf<Pair<String, String>?>(null) }

    // The scope belongs to this composable, so the save coroutine launched from it is cancelled if
    // the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // skipPartiallyExpanded = true makes the sheet open at full height instead of stopping at a
    // half-expanded state.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    /** Saves through the seam. One server call, the answer decides the state. */
    fun save(remove: String?) {
        // busy is set before launching so the controls that check it stop taking input at once.
        // These are the remove icons, day cells, cap buttons and the Add button.
        busy = true
        scope.launch {
            // remove is null for a plain Save and a rule id when called from the confirm dialog.
            // The same call handles both cases and returns a new draft plus an answer.
            val next = rules.save(draft, remove)
            // busy is cleared as soon as rules.save returns, whatever the answer says, so after a
            // rejected save the sheet is editable again.
            busy = false
            // Take the draft the server sent back.
            draft = next.draft
            // A toast appears only when the answer carries text. It is shown for success and
            // failure alike.
            next.answer.toast?.let(toaster::show)
            // Only a saved change closes the sheet.
            if (next.answer.ok) {
                // onDismiss runs before saved, so the sheet closes first and then the caller
                // learns a change was stored. If the answer is not ok, neither runs and the sheet
                // stays open.
                onDismiss()
                saved()
            }
        }
    }

    // Everything inside scrolls as one column, with horizontal padding T.S5 and bottom padding
    // T.S6, so long team lists stay reachable.
    NSheet(onDismiss, state) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.S5)
                .padding(bottom = T.S6),
        ) {
            // The title and intro come from rules, so the same shell serves both kinds of rule
            // with their own wording.
            Text(rules.title, style = TypeScale.heading, color = Ink.primary)
            Spacer(Modifier.height(T.S2))
            Text(rules.intro, style = TypeScale.caption, color = Ink.quiet)
            Spacer(Modifier.height(T.S3))

            // Binding current gives each branch a typed handle: in Ready, current.value is the
            // loaded team data passed to rows and left.
            when (val current = load) {
                Load.Loading -> {
                    // Three skeleton rows of height 72 stand in for the list until the load
                    // resolves.
                    LoadingSkeleton(rows = 3, rowHeight = 72)
                }

                is Load.Failed -> {
                    // Retry only bumps the counter, and the draft is untouched by it.
                    Failed(current, strings) { retry += 1 }
                }

                is Load.Ready -> {
                    // A read-only view still lists every rule. Each edit control below checks
                    // rules.editable, so this notice explains why nothing responds.
                    if (!rules.editable) {
                        Text(
                            strings[K.rulesReadOnly],
                            style = TypeScale.caption,
                            color = Ink.quiet,
                            modifier = Modifier.padding(bottom = T.S2),
                        )
                    }

                    // The current recordings, translated to plain words.
                    val rows = rules.rows(draft, current.value)
                    // With no rows the empty state shows and the loop below draws nothing. The day
                    // hint appears only for pattern rules that have at least one row.
                    if (rows.isEmpty()) {
                        EmptyState(rules.empty)
                    } else if (rules.pattern) {
                        Text(
                            strings[K.fixedPatternDayHint],
                            style = TypeScale.caption,
                            color = Ink.quiet,
                            modifier = Modifier.padding(bottom = T.S3),
                        )
                    }
                    // Each row is one person's rule. Pattern rules draw a week of day chips, and
                    // otherwise the row shows a night-cap stepper.
                    rows.forEach { row ->
                        NCard(Modifier.padding(bottom = T.S2)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(row.name, style = TypeScale.label, color = Ink.primary)
                                    row.hint?.let {
                                        Text(it, style = TypeScale.caption, color = Ink.quiet)
                                    }
                                }
                                if (rules.editable) {
                                    // The same removeLabel names this icon and the dialog's
                                    // confirm button, so the two read alike.
                                    val remove = rules.removeLabel
                                    BarIcon(
                                        NIcons.remove, remove, onClick = {
                                            if (!busy) {
                                                // A tap only records the pending id and name, and it
                                                // is ignored while a save runs. Nothing is removed
                                                // until the dialog's confirm calls save with that
                                                // id.
                                                pending = row.id to row.name
                                            }
                                        },
                                    )
                                }
                            }
                            Spacer(Modifier.height(T.S2))

                            if (rules.pattern) {
                                // One column per day; while editable, tapping a day
                                // cycles its code.
                                Row(verticalAlignment = Alignment.Top) {
                                    // Each entry of row.week becomes a column with weight 1, so
                                    // the days share the card's width evenly.
                                    row.week.forEach { day ->
                                        Column(
                                            Modifier
                                                .weight(1f)
                                                // A screen reader reads the spoken
                                                // form, not the short label.
                                                .semantics { contentDescription = day.spoken }
                                                .then(
                                                    if (rules.editable && !busy) {
                                                        // Cycling is local: rules.cycle returns a new draft
                                                        // with that day's code changed, and the chip redraws
                                                        // from it without a server call.
                                                        Modifier.clickable { draft = rules.cycle(draft, row.id, day.day) }
                                                    } else {
                                                        // Without edit rights, or during a save, the column
                                                        // takes no clicks but keeps its spoken content
                                                        // description.
                                                        Modifier
                                                    },
                                                )
                                                .padding(vertical = T.S1),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            // maxLines = 1 keeps each day label to a single line,
                                            // so the chips below stay in one row across narrow
                                            // columns.
                                            Text(
                                                day.label,
                                                style = TypeScale.caption,
                                                color = Ink.quiet,
                                                maxLines = 1,
                                            )
                                            Spacer(Modifier.height(T.S1))
                                            // The chip shows the code from the current draft, so a
                                            // cycled day changes here at once.
                                            ShiftChip(day.code)
                                        }
                                    }
                                }
                            } else {
                                // "At most N nights", adjusted by +/− within 0 and
                                // the rules' cap ceiling.
                                Column {
                                    // The same nightCapMost text also prefixes the minus and plus
                                    // descriptions, so a screen reader names both buttons.
                                    Text(
                                        strings[K.nightCapMost],
                                        style = TypeScale.caption,
                                        color = Ink.secondary,
                                    )
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Minus acts only while the cap is above 0, so it never
                                        // goes negative. For example, a cap of 1 becomes 0, and
                                        // further taps do nothing.
                                        BarIcon(
                                            NIcons.minus,
                                            "${strings[K.nightCapMost]} \u2212", onClick = {
                                                if (rules.editable && !busy && row.cap > 0) {
                                                    draft = rules.setCap(draft, row.id, row.cap - 1)
                                                }
                                            },
                                        )
                                        // A fixed width of T.S10 keeps the number's slot the same
                                        // size as it changes. LtrText renders the digits left to
                                        // right.
                                        LtrText(
                                            row.cap.toString(),
                                            TypeScale.heading,
                                            Ink.primary,
                                            Modifier.width(T.S10),
                                        )
                                        // Plus stops at rules.capCeiling. With a ceiling of 5, a
                                        // cap of 4 becomes 5, and the next tap is ignored.
                                        BarIcon(
                                            NIcons.add,
                                            "${strings[K.nightCapMost]} +",
                                            onClick = {
                                                if (rules.editable && !busy && row.cap < rules.capCeiling) {
                                                    draft = rules.setCap(draft, row.id, row.cap + 1)
                                                }
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The add picker, draft error and Save button render only for editable rules,
                    // matching the read-only notice above.
                    if (rules.editable) {
                        Spacer(Modifier.height(T.S2))

                        // Add: the picker lists the teammates [NurseRules.left] returns.
                        if (add) {
                            Text(
                                strings[K.fixedPatternPick],
                                style = TypeScale.label,
                                color = Ink.primary,
                            )
                            Spacer(Modifier.height(T.S2))
                            // Candidates are recomputed on each recomposition from the current
                            // draft and the loaded team data.
                            val candidates = rules.left(draft, current.value)
                            if (candidates.isEmpty()) {
                                Text(rules.noneLeft, style = TypeScale.caption, color = Ink.quiet)
                            }
                            // Picking a teammate adds them to the draft and closes the picker in
                            // the same tap. Their row then appears from the updated draft.
                            candidates.forEach { teammate ->
                                NCard(
                                    Modifier.padding(bottom = T.S2),
                                    onClick = {
                                        if (!busy) {
                                            draft = rules.add(draft, teammate.id)
                                            add = false
                                        }
                                    },
                                ) {
                                    Text(teammate.name, style = TypeScale.label, color = Ink.primary)
                                    teammate.hint?.let {
                                        Text(
                                            it,
                                            style = TypeScale.caption,
                                            color = Ink.quiet,
                                        )
                                    }
                                }
                            }
                        } else {
                            // Opening the picker is disabled while busy.
                            TonalButton(
                                onClick = { add = true },
                                enabled = !busy,
                            ) {
                                Icon(NIcons.add, contentDescription = null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(T.S1))
                                Text(strings[K.fixedPatternAdd], style = TypeScale.label)
                            }
                        }

                        // The error belongs to the draft, including a draft returned by save. It
                        // is shown in the warning colour above Save.
                        draft.error?.let {
                            Spacer(Modifier.height(T.S3))
                            Text(it, style = TypeScale.caption, color = Ink.bad)
                        }

                        Spacer(Modifier.height(T.S4))

                        // blocked is either null or a plain reason string. Null makes Save valid,
                        // and otherwise the same text is shown under the button.
                        val blocked = rules.blocked(draft)
                        PrimaryButton(
                            text = strings[K.save],
                            loading = busy,
                            onClick = { save(remove = null) },
                            // [NurseRules.blocked] gives the reason this draft can't be
                            // saved, if any.
                            enabled = blocked == null,
                        )
                        // Why the form can't be saved yet, in plain words.
                        if (blocked != null && !busy) {
                            // The reason is hidden while busy, so it never sits under a loading
                            // button.
                            Text(
                                blocked,
                                style = TypeScale.caption,
                                color = Ink.quiet,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(top = T.S2),
                            )
                        }
                    }
                }
            }
        }
    }

    // Confirm removal with the rule named, never a bare verb.
    pending?.let { (id, name) ->
        ConfirmDialog(
            title = rules.removeTitle(name),
            body = rules.removeBody,
            confirmLabel = rules.removeLabel,
            cancelLabel = strings[K.cancel],
            destructive = true,
            onConfirm = { save(remove = id) },
            onDismiss = { pending = null },
        )
    }
}
