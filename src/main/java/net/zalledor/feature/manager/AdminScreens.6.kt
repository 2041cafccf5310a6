/*
 * Builds the admin Compose views for hospitals: a summary card for one hospital, a row for each
 * activity, and the screen for a single hospital. HospitalCard stacks the preformatted texts from
 * a HospitalCardView and hands the gaps text to GapsLine, which styles it by tone.
 * AdminHospitalScreen keeps a mutable title state and passes it, along with the ops, id and
 * callbacks, to adminHospitalContent inside a TabPage that displays title.value.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.ActivityRowView
import net.zalledor.shared.admin.HospitalCardView
import net.zalledor.shared.admin.Ops
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Tone

/**
 * The hospital card: name, people, rosters, the toned gaps line and,
 * when present, the waiting line.
 */
@Composable
fun HospitalCard(view: HospitalCardView) {
    NCard {
        Text(
            view.name,
            style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold),
            color = Ink.primary,
        )
        Spacer(Modifier.height(T.s2))
        Text(view.people, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s1))
        Text(view.rosters, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s1))
        GapsLine(text = view.gaps, tone = view.gapsTone)
        // The waiting line and its spacer are drawn only when waiting is non-null, so the card
        // gains no extra gap when it is absent.
        view.waiting?.let {
            Spacer(Modifier.height(T.s1))
            Text(it, style = TypeScale.caption, color = Ink.secondary)
        }
    }
}

@Composable
private fun GapsLine(text: String, tone: Tone) {
    // A Neutral tone is shown in quiet ink at normal weight. Any other tone is emphasized in
    // semibold, using the colour that toneOf returns for it.
    if (tone == Tone.Neutral) {
        Text(text, style = TypeScale.caption, color = Ink.quiet)
    } else {
        Text(
            text,
            style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
            color = toneOf(tone),
        )
    }
}

/** One activity row: label, who and, when known, the time as left-to-right text. */
@Composable
fun ActivityLine(r: ActivityRowView) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = T.s3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(r.label, style = TypeScale.label, color = Ink.primary)
        Spacer(Modifier.height(T.s1))
        Text(r.who, style = TypeScale.caption, color = Ink.secondary)
        // When the time is null, the row ends after the who line. LtrText keeps the time
        // left-to-right even in a right-to-left layout.
        r.at?.let { LtrText(it, TypeScale.caption, Ink.quiet) }
    }
}

// ---------- The hospital ----------

/**
 * The admin view of one hospital, shown as a tab page whose title starts
 * as the hospitals title.
 */
@Composable
fun AdminHospitalScreen(
    o: Ops, s: Strings, id: String, back: () -> Unit, open: (String) -> Unit,
) {
    // Because remember has no keys, the default title is read only once. A title stored later by
    // the content survives recomposition.
    val title = remember { mutableStateOf(s.get(K.opsHospitalsTitle)) }
    // The page index and the inner back action come from TabPage. The TabPage receiver is
    // forwarded as this.
    TabPage(title.value, back, s) { i, innerBack ->
        adminHospitalContent(s, o, id, open, title, this, i, innerBack)
    }
}
