/*
 * Draws the impact part of the policy editor sheet from state the caller hoists and passes in as
 * mutable holders. A tappable effective-date row shows the draft's start date and asks for
 * confirmation, then the impact area shows one of three states: an error with retry, a loading
 * placeholder, or the computed impact. The code only writes `showConfirm`, `retryCount` and
 * `draft`; it reads `busy`, `impact` and `error` and leaves loading the impact to whoever watches
 * those holders.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ImpactView
import net.zalledor.shared.manager.PolicyEditor

/**
 * Shows the effective date, then the impact, choosing the error branch first, so a non-null
 * `error` hides any impact value still held.
 */
@Composable
private fun ImpactSection(
    strings: Strings,
    busy: MutableState<Boolean>,
    showConfirm: MutableState<Boolean>,
    editor: PolicyEditor,
    draft: MutableState<PolicyDraft>,
    impact: MutableState<ImpactView?>,
    error: MutableState<String?>,
    retryCount: MutableIntState,
) {
    Text(strings[K.policyImpact], color = Ink.secondary, style = TypeScale.label)
    Spacer(Modifier.height(T.s3))

    // Effective date row; not clickable while busy.
    Row(
        modifier = Modifier.clickable(enabled = !busy.value) { showConfirm.value = true },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(strings[K.policyEffectiveFrom], color = Ink.secondary, style = TypeScale.caption)
        Spacer(Modifier.width(T.s2))
        LtrText(
            editor.fromText(draft.value),
            style = TypeScale.caption.copy(fontWeight = FontWeight.Bold),
            color = Ink.primary,
        )
        Spacer(Modifier.width(T.s2))
        Icon(NIcons.date, null, Modifier.size(14.dp), tint = Ink.quiet)
    }

    Spacer(Modifier.height(T.s3))

    val state = impact.value
    val err = error.value
    when {
        err != null -> {
            // Tapping the error row bumps the retry counter.
            Row(
                modifier = Modifier.clickable {
                    // Incrementing gives each tap a distinct value, so repeated retries after the
                    // same error still register as changes.
                    retryCount.intValue = retryCount.intValue + 1
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(NIcons.warn, null, Modifier.size(15.dp), tint = Ink.bad)
                Spacer(Modifier.width(T.s2))
                Text(err, color = Ink.bad, style = TypeScale.caption, modifier = Modifier.weight(1f))
                Text(
                    strings[K.retry],
                    color = Ink.accent,
                    style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
        // Reached only when there is no error and no impact yet.
        state == null -> LoadingSkeleton(2, 14)
        else -> {
            Column {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        if (state.retroactive) NIcons.warn else NIcons.check,
                        null,
                        Modifier.padding(top = 2.dp).size(15.dp),
                        tint = if (state.retroactive) Ink.bad else Ink.good,
                    )
                    Spacer(Modifier.width(T.s2))
                    Text(
                        state.line,
                        color = if (state.retroactive) Ink.bad else Ink.good,
                        style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                Spacer(Modifier.height(T.s2))
                Text(state.note, color = Ink.secondary, style = TypeScale.caption)
                // The apply button appears only when the impact offers a `safeFrom` date.
                state.safeFrom?.let {
                    TextButton(onClick = { applySafeFrom(editor, state, draft) }) {
                        Icon(NIcons.date, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(strings[K.policyApplyFrom], style = TypeScale.label)
                        Spacer(Modifier.width(T.s2))
                        LtrText(state.safeText ?: "", style = TypeScale.label, color = Ink.accent)
                    }
                }
            }
        }
    }
}

/**
 * Takes the `ImpactView` captured at composition time, returns without change if it has no
 * `safeFrom`, and otherwise replaces the whole draft with the editor's copy using that date.
 */
private fun applySafeFrom(editor: PolicyEditor, view: ImpactView, draft: MutableState<PolicyDraft>) {
    val safe = view.safeFrom ?: return
    draft.value = editor.withFrom(draft.value, safe)
}
