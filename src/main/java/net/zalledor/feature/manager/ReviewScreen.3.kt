/*
 * Renders the body of one conflict card from a ConflictView into the caller's column: a header, an
 * evidence row comparing actual and required values, an optional date and shift line, an optional
 * grant note, a stranded warning and an override button. The caller picks tint and accent and owns
 * both state flags. The card only sets confirming to true and reads busy to disable the button; it
 * never reads confirming or changes busy.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ConflictView
import net.zalledor.shared.manager.Tint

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
