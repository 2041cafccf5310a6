/*
 * Builds the card for the in-roster check on a new request, choosing its content from a
 * three-state Load of an InRosterView. Whatever the state, a caption note sits on top. A ready
 * result may add a date line, an impact block and a swap button. Two private helpers move a date
 * by one calendar month and hand the result to a callback.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.InRosterView

/**
 * Passes the date one month earlier to onChange instead of returning it.
 */
private fun LocalDate.stepBack(onChange: (LocalDate) -> Unit) = onChange(this.minus(DatePeriod(months = 1)))

/**
 * Forward counterpart of stepBack: onChange receives the date one month later.
 */
private fun LocalDate.stepForward(onChange: (LocalDate) -> Unit) = onChange(this.plus(DatePeriod(months = 1)))

/** Card showing the in-roster check: a loading note, an error with retry, or the impact with an optional swap action. */
@Composable
fun InRosterPanel(
    load: Load<InRosterView>?,
    s: Strings,
    onRetry: () -> Unit,
    onSwap: (pattern: String) -> Unit,
) {
    NCard {
        Text(s.get(K.inRosterNote), style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s3))
        // A null load is treated like Loading, so the checking note appears before any check has
        // started.
        when (load) {
            Load.Loading, null -> Text(s.get(K.inRosterChecking), style = TypeScale.caption, color = Ink.secondary)
            is Load.Ready -> {
                val im = load.value
                // The date line and its spacer are drawn only when offLeft is non-null.
                im.offLeft?.let { date ->
                    LtrText(date, style = TypeScale.body, color = Ink.primary)
                    Spacer(Modifier.height(T.s3))
                }
                InRosterImpactBlock(im, s)
                // The swap button appears only when swapRoute is present, and its pattern is
                // handed to onSwap as-is.
                im.swapRoute?.let { pattern ->
                    Spacer(Modifier.height(T.s3))
                    TonalButton(onClick = { onSwap(pattern) }) {
                        Icon(NIcons.swap, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(s.get(K.inRosterSwapInstead))
                    }
                }
            }
            is Load.Failed -> if (load.forbidden) {
                Text(s.get(K.forbiddenBody), style = TypeScale.body, color = Ink.secondary)
            } else {
                Text(load.text, style = TypeScale.body, color = Ink.bad)
                TextButton(onClick = onRetry) { Text(s.get(K.retry), style = TypeScale.label) }
            }
        }
    }
}
