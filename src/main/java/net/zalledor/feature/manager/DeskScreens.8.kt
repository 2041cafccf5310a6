/*
 * Draws the body of a coverage gap card inside the caller's column: a header with the gap's code
 * and date, its sentence, its chain of lines with approve and reject on offer lines, and a notice
 * when nobody is available. When the card is not read-only and the user can act, a fill section
 * loads candidates for the gap and lets the user offer each one. All UI state arrives as holders
 * owned by the caller, read through small getters and changed through setters or the approve and
 * toggle helpers. busy disables every action button, and waiting also blocks candidate offers.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.Gap

// Part of the DeskScreens file: the body of the gap card, drawn inside its column.
// It shows the gap's date, sentence and chain, the fill section with its candidates,
// and the accept-as-gap action. The members it uses that other parts declare are:
//   private fun isFillOpened(fillOpened: MutableState<Boolean>): Boolean
//   private fun setFillOpened(fillOpened: MutableState<Boolean>, value: Boolean)
//   private fun isBusy(busy: MutableState<Boolean>): Boolean
//   private fun isWaiting(waiting: MutableState<Boolean>): Boolean
//   fun selectedIdsOf(selectedIds: MutableState<Set<String>>): Set<String>
//   private fun setConfirmOpen(confirmOpen: MutableState<Boolean>, value: Boolean)
//   private fun setSelectedOffer(selectedOffer: MutableState<String?>, offerId: String?)
//   private fun currentRetry(retryCount: MutableIntState): Int
//   private fun setRetry(retryCount: MutableIntState, value: Int)
//   fun ReasonRow(reason: ExplainReason)
//   private fun approveGap(scope: CoroutineScope, busy: MutableState<Boolean>, coverage: Coverage, line: ChainLine, toaster: Toaster, onDone: () -> Unit)
//   private fun toggleCandidate(scope: CoroutineScope, busy: MutableState<Boolean>, waiting: MutableState<Boolean>, coverage: Coverage, filter: String, gap: Gap, candidate: CoverCandidate, toaster: Toaster, onDone: () -> Unit, selectedIds: MutableState<Set<String>>)
//   private fun candidateButtonContent(strings: Strings, contains: Boolean)
@Composable
internal fun ColumnScope.gapCardContent(
    gap: Gap,
    strings: Strings,
    readOnly: Boolean,
    canAct: Boolean,
    coverage: Coverage,
    filter: String,
    iconTint: Color,
    scope: CoroutineScope,
    toaster: Toaster,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    // id of the offer whose reject was tapped
    selectedOffer: MutableState<String?>,
    fillOpened: MutableState<Boolean>,
    waiting: MutableState<Boolean>,
    retryCount: MutableIntState,
    // employee ids already offered from this card
    selectedIds: MutableState<Set<String>>,
    confirmOpen: MutableState<Boolean>,
) {
    // warning icon, shift code and date of the gap
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(NIcons.warn, null, Modifier.size(18.dp), tint = iconTint)
        Spacer(Modifier.width(T.s2))
        // The chip and its trailing spacer appear only when gap.code is non-null, so a gap without
        // a code puts the date right after the icon spacer.
        gap.code?.let { ShiftChip(it); Spacer(Modifier.width(T.s2)) }
        // weight(1f) gives the date all the width left after the icon and chip.
        LtrText(gap.date, TypeScale.label, Ink.primary, Modifier.weight(1f))
    }
    Spacer(Modifier.height(T.s2))
    Text(gap.sentence, style = TypeScale.body, color = Ink.primary)
    // chain lines, with approve / reject on offers
    if (gap.chain.isNotEmpty() || gap.nobody) {
        // This block is drawn when the chain has lines or the nobody flag is set; a gap with
        // neither shows only the header and sentence.
        Spacer(Modifier.height(T.s4))
        gap.chain.forEach { line ->
            if (line.offerId != null) {
                // Lines carrying an offerId are offers and use the label style; lines without one
                // fall to the else branch and use the quiet caption style.
                Text(line.text, style = TypeScale.label, color = Ink.primary)
                if (canAct) {
                    Spacer(Modifier.height(T.s3))
                    Row {
                        // The approve lambda is remembered on scope, coverage, line, toaster and
                        // onDone, so the same instance is reused across recompositions until one
                        // of these changes.
                        val approve = remember(scope, coverage, line, toaster, onDone) {
                            { approveGap(scope, busy, coverage, line, toaster, onDone) }
                        }
                        // Approve and reject are both disabled whenever busy reads true.
                        Button(
                            onClick = approve,
                            enabled = !isBusy(busy),
                            modifier = Modifier.weight(1f),
                        ) { Text(strings.get(K.coverApprove), style = TypeScale.label) }
                        Spacer(Modifier.width(T.s3))
                        // Reject does not act by itself; it only stores line.offerId in
                        // selectedOffer, and whatever reads that state handles the rest.
                        TonalButton(
                            onClick = remember(line) { { setSelectedOffer(selectedOffer, line.offerId) } },
                            enabled = !isBusy(busy),
                            modifier = Modifier.weight(1f),
                        ) { Text(strings.get(K.coverReject), style = TypeScale.label) }
                    }
                }
            } else {
                Text(line.text, style = TypeScale.caption, color = Ink.quiet)
            }
            Spacer(Modifier.height(T.s2))
        }
        // The nobody notice is a warning label, then the closest text if gap.closest is non-null,
        // then a hint caption.
        if (gap.nobody) {
            Text(strings.get(K.coverNobody), style = TypeScale.label, color = Ink.warn)
            gap.closest?.let {
                Spacer(Modifier.height(T.s1))
                Text(it, style = TypeScale.caption, color = Ink.quiet)
            }
            Spacer(Modifier.height(T.s1))
            Text(strings.get(K.coverNobodyHint), style = TypeScale.caption, color = Ink.quiet)
        }
    }

    // fill flow: opened on demand, then lists the candidates for this gap
    if (!readOnly && canAct) {
        // Until fillOpened reads true, only the fill-shift button is shown; tapping it sets the
        // flag, and the candidate section replaces the button on the next composition.
        if (!isFillOpened(fillOpened)) {
            Spacer(Modifier.height(T.s5))
            TonalButton(
                onClick = remember { { setFillOpened(fillOpened, true) } },
            ) {
                Icon(NIcons.people, null, Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(strings.get(K.fillShift), style = TypeScale.label)
            }
        } else {
            Spacer(Modifier.height(T.s4))
            HairLine()
            Spacer(Modifier.height(T.s4))
            Text(strings.get(K.candidates), style = TypeScale.label, color = Ink.primary)
            // while an offer is waiting, the candidate buttons stay disabled
            if (isWaiting(waiting)) {
                Spacer(Modifier.height(T.s2))
                // This note explains why the candidate buttons below are disabled, since their
                // enabled check also tests isWaiting.
                Text(strings.get(K.offerAlreadyWaiting), style = TypeScale.caption, color = Ink.secondary)
            }
            Spacer(Modifier.height(T.s5))
            // The load is keyed by gap.key and also receives the current retry count. Its lambda
            // calls loadCandidates with this card's coverage, filter and gap.
            val candidates = rememberLoad(
                strings,
                currentRetry(retryCount),
                keys = arrayOf(gap.key),
                loader = { loadCandidates(coverage, filter, gap) },
            )
            // Loading shows a two-row skeleton with a row height of 84. Failed shows a retry
            // action that raises the count, for example from 0 to 1, so rememberLoad receives a
            // new count. Ready with an empty list shows the no-candidates text.
            when (val c = candidates) {
                Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 84)
                is Load.Failed -> Failed(c, strings) { setRetry(retryCount, currentRetry(retryCount) + 1) }
                is Load.Ready -> if (c.value.isEmpty()) {
                    Text(strings.get(K.swapNoCandidates), style = TypeScale.body, color = Ink.primary)
                } else {
                    // each candidate's reasons are listed under its own row
                    c.value.forEachIndexed { index, cand ->
                        if (index > 0) {
                            // Separators go only before candidates after the first, so three
                            // candidates get two hairlines and nothing sits above the first row.
                            Spacer(Modifier.height(T.s4))
                            HairLine()
                            Spacer(Modifier.height(T.s4))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Photo receives the candidate's url and name, a 32 dp size, and
                            // coverage::photo as its fourth argument.
                            Photo(
                                url = cand.photoUrl,
                                name = cand.name,
                                size = 32.dp,
                                coverage::photo,
                            )
                            Spacer(Modifier.width(T.s3))
                            Text(cand.name, Modifier.weight(1f), style = TypeScale.label, color = Ink.primary)
                            // Recommended candidates get a check icon and a recommended chip after
                            // their name, in good ink.
                            if (cand.recommended) {
                                Icon(NIcons.check, null, Modifier.size(14.dp), tint = Ink.good)
                                Spacer(Modifier.width(T.s1))
                                StatusChip(strings.get(K.recommended), Ink.good)
                            }
                        }
                        Spacer(Modifier.height(T.s3))
                        cand.reasons.forEach { ReasonRow(it) }
                        Spacer(Modifier.height(T.s4))
                        // offered is true when the candidate's employeeId is already in
                        // selectedIds. For example, with selectedIds = {"e1"}, the candidate "e1"
                        // is offered and "e2" is not.
                        val offered = cand.employeeId in selectedIdsOf(selectedIds)
                        // The button is enabled only when nothing is busy, no offer is waiting and
                        // this candidate has not been offered. candidateButtonContent draws its
                        // label from the offered flag.
                        Button(
                            onClick = remember(scope, coverage, filter, gap, cand, toaster, onDone) {
                                {
                                    // toggleCandidate receives the busy, waiting and selectedIds
                                    // holders together with the gap and candidate, so any change
                                    // it makes to them shows up in the enabled checks on the next
                                    // composition.
                                    toggleCandidate(scope, busy, waiting, coverage, filter, gap, cand, toaster, onDone, selectedIds)
                                }
                            },
                            enabled = !isBusy(busy) && !isWaiting(waiting) && !offered,
                        ) { candidateButtonContent(strings, offered) }
                    }
                }
            }
            Spacer(Modifier.height(T.s5))
            // Accept-as-gap only opens a confirmation by setting confirmOpen. It is disabled while
            // busy, but unlike the candidate buttons it stays enabled while an offer is waiting.
            TextButton(
                onClick = remember { { setConfirmOpen(confirmOpen, true) } },
                enabled = !isBusy(busy),
                colors = ButtonDefaults.textButtonColors(contentColor = Ink.warn),
            ) {
                Icon(NIcons.warn, null, Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(strings.get(K.acceptAsGap), style = TypeScale.label)
            }
        }
    }
}
