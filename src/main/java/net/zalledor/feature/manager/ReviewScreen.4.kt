package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LocalToaster
import net.zalledor.design.NIcons
import net.zalledor.design.NuxtField
import net.zalledor.design.Surface2
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ConflictView
import net.zalledor.shared.manager.Review
import net.zalledor.shared.manager.Tint

/**
 * Renders one conflict as a tinted card whose single button hands the review, s and the typed
 * reason to view.resolve; the reason field appears only when view.needsOverride is true.
 */
@Composable
private fun ConflictCard(
    review: Review,
    strings: Strings,
    s: String,
    view: ConflictView,
    tint: Tint,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val toaster = LocalToaster.current
    // True from the click until resolve returns, which disables the button so a second tap cannot
    // start a parallel resolve.
    var busy by remember { mutableStateOf(false) }
    // Survives recomposition; when needsOverride is false the field is never shown, so submit
    // always sends the empty string.
    var typedReason by remember { mutableStateOf("") }

    // busy is set before the coroutine is launched, so the button is disabled on the next
    // recomposition rather than only once the coroutine starts running.
    val submit: (String) -> Unit = { reason ->
        busy = true
        scope.launch {
            // onChanged is passed to resolve as its trailing callback, so whether and when the
            // caller refreshes is decided inside resolve.
            view.resolve(review, s, reason, toaster) { onChanged() }
            busy = false
        }
    }

    Surface2(tint = tint, padding = PaddingValues(T.s3)) {
        Column {
            Text(strings.get(K.timeConflict), color = Ink.warn)
            if (view.needsOverride) {
                Spacer(Modifier.height(T.s2))
                NuxtField(
                    value = typedReason,
                    onValueChange = { typedReason = it },
                    label = strings.get(K.overrideReason),
                    placeholder = strings.get(K.reasonHint),
                )
            }
            Spacer(Modifier.height(T.s2))
            TonalButton(
                onClick = { submit(typedReason) },
                enabled = !busy,
            ) {
                Icon(NIcons.shield, null, Modifier.size(16.dp), tint = Ink.warn)
                Spacer(Modifier.width(T.s2))
                // A gap conflict is accepted as a gap; any other one is overridden.
                Text(
                    strings.get(if (view.gap) K.acceptAsGap else K.overrideAction),
                    color = Ink.warn,
                    style = TypeScale.label,
                )
            }
        }
    }
}
