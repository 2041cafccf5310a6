/*
 * Renders the hospital tab of the manager admin screen. A fetch for the given hospital id feeds a
 * load state that shows a skeleton, a failure view with retry, or the loaded content. Once loaded,
 * the hospital name and ward head ids are copied into the shared admin state. Then the hospital
 * card, per-job staff counts, an accounts button and one card per ward are drawn, and all link
 * taps go out through onOpenLink.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.Ops
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// Hospital tab body: loading state, the hospital card, job counts, accounts button and ward cards.
@Composable
internal fun ColumnScope.adminHospitalTab(
    s: Strings,
    ops: Ops,
    hid: String,
    onOpenLink: (String?) -> Unit,
    state: MutableState<AdminState?>,
    generation: Int,
    reload: () -> Unit,
) {
    // Keyed on ops and hid, so the same fetch is reused across recompositions and rebuilt only
    // when either of them changes.
    val fetch = remember(ops, hid) { hospitalFetch(ops, hid) }
    // The generation value goes in next to the fetch, and the reload callback is handed to the
    // failure branch so the user can retry.
    val load = rememberLoad(s, generation, loader = fetch)
    when (load) {
        Load.Loading -> LoadingSkeleton(3, 120)
        is Load.Failed -> Failed(load, s, reload)
        is Load.Ready -> {
            val h = load.value
            // Keyed on the hospital name, so the write below runs once per distinct name, not on
            // every recomposition.
            LaunchedEffect(h.card.name) {
                // If the shared state is still null, the safe call yields null and nothing is
                // filled in.
                state.value = state.value?.copy(
                    hospitalName = h.card.name,
                    hospitalHeadIds = h.wards.mapNotNull { it.headId },
                )
            }
            HospitalCard(h.card, null)

            // The whole job section, title included, is skipped when there are no jobs, so no
            // empty card appears.
            if (h.jobs.isNotEmpty()) {
                Spacer(Modifier.height(T.s5))
                OpsTitle(s.get(K.opsStaffByJob))
                NCard {
                    for (j in h.jobs) {
                        Row(
                            modifier = Modifier.heightIn(min = 40.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                j.name,
                                color = Ink.primary,
                                style = TypeScale.label,
                                modifier = Modifier.weight(1f),
                            )
                            LtrText(j.count, TypeScale.heading, Ink.primary)
                        }
                    }
                }
            }

            Spacer(Modifier.height(T.s4))
            // accountsLink is passed through unchanged, even when null, because onOpenLink accepts
            // a nullable link.
            TonalButton(onClick = { onOpenLink(h.accountsLink) }, modifier = Modifier.fillMaxWidth()) {
                Text(s.get(K.opsHospitalAccounts), style = TypeScale.label)
            }

            Spacer(Modifier.height(T.s5))
            OpsTitle(s.get(K.opsWardsTitle))
            for (card in h.wards) {
                // The link is copied to a local value so the null check below smart-casts it to
                // String inside the click lambda.
                val tapWard = card.link
                NCard(
                    modifier = Modifier.padding(bottom = T.s3),
                    onClick = if (tapWard == null) null else ({ onOpenLink(tapWard) }),
                ) {
                    Text(
                        card.name,
                        color = Ink.primary,
                        style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Spacer(Modifier.height(T.s1))
                    // Wards without a head show their staff line in the warning colour.
                    Text(
                        card.people,
                        color = if (card.noHead) Ink.bad else Ink.secondary,
                        style = TypeScale.caption,
                    )
                    Spacer(Modifier.height(T.s2))
                    Text(card.now, color = Ink.secondary, style = TypeScale.caption)
                    Text(card.next, color = Ink.secondary, style = TypeScale.caption)
                    Spacer(Modifier.height(T.s1))
                    // The gaps text is drawn with its own tone, which is decided by the loaded
                    // card rather than here.
                    GapsLine(card.gaps, card.gapsTone)
                    // The waiting line appears only when the ward has one.
                    card.waiting?.let { Text(it, color = Ink.secondary, style = TypeScale.caption) }
                }
            }
        }
    }
}
